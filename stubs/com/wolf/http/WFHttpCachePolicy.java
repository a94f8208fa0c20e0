/*
 * Stand-in for the com.wolf.http library's cache policy, which is not served. Part of the
 * com.wolf.http stand-ins in stubs/.
 */
package com.wolf.http;

/**
 * How a request may use cached replies. The app only uses the default policy, under which every
 * request goes to the network and nothing is cached.
 */
public enum WFHttpCachePolicy {
	WFAsyncCachePolicyType_Default
}
