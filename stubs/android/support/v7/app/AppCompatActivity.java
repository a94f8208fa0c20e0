/*
 * Stand-in for android.support.v7.app.AppCompatActivity (support library appcompat-v7). The real
 * one is served only as an AAR that needs its own resources and theme; this stand-in is a plain
 * Activity, which is all the app's screens use of it.
 */
package android.support.v7.app;

public class AppCompatActivity extends android.app.Activity {
}
