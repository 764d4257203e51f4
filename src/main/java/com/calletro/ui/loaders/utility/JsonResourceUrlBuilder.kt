/*
 * Names the CDN json files by folder and file, and turns them into full urls through
 * APAppMetaData.
 */
package com.calletro.ui.loaders.utility

import com.calletro.zapp.model.APAppMetaData

/**
 * A json file on the CDN: its folder and its name.
 */
open class JsonResourceUrl(val folder: String, val file: String)

/**
 * The layout of that id; without one, the back-compat layout.
 */
class LayoutJsonUrl(layoutId: String? = null) : JsonResourceUrl(layoutFolder(layoutId), "layout.json")

class CellStylesJsonUrl(layoutId: String? = null) : JsonResourceUrl(layoutFolder(layoutId), "cell_styles.json")

class PipesEndpointJsonUrl : JsonResourceUrl("pipes", "endpoints.json")

/**
 * Null or empty gives "layouts", and "home-tablet" gives "layouts/home-tablet". So
 * LayoutJsonUrl("home-tablet") points at layouts/home-tablet/layout.json.
 */
private fun layoutFolder(layoutId: String?) = if (layoutId.isNullOrEmpty()) "layouts" else "layouts/$layoutId"

class JsonResourceUrlBuilder {
    fun getUrl(resource: JsonResourceUrl): String = APAppMetaData.buildUrl(resource.folder, resource.file)
}
