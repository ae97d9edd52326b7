/*
 * A stand-in for Facebook's ShareLinkContent, for this project's build and tests. The app only
 * names the type.
 */
package com.facebook.share.model;

public class ShareLinkContent {
}
