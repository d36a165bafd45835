/*
 * Subclass of UnityPlayerNativeActivity that adds no members of its own.
 */
package com.torbezo.meisyosangokushi;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {
}
