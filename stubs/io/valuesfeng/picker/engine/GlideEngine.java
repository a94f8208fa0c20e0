/*
 * Stand-in for io.valuesfeng.picker.engine.GlideEngine (the MultiImageSelector picker library's
 * Glide image engine). It is a stand-in, not the library.
 */
package io.valuesfeng.picker.engine;

/**
 * The engine the library's own picker screen uses to draw thumbnails with Glide. The stand-in
 * Picker hands the choice to the system's picker, which draws its own thumbnails, so
 * {@link io.valuesfeng.picker.Picker#setEngine(GlideEngine)} only accepts it.
 */
public class GlideEngine {
}
