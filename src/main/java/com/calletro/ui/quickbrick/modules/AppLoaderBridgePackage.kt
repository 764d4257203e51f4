/*
 * Gives React Native one native module, the app loader bridge, and no views. Each call creates a
 * new bridge for the context it is given.
 */
package com.calletro.ui.quickbrick.modules

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Hands [ReactNativeAppLoaderBridge] to React Native.
 */
class AppLoaderBridgePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(ReactNativeAppLoaderBridge(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
