/*
 * Joins the cdnBaseUrl setting with a folder and a file, dropping any trailing slash on the base
 * first.
 */
package com.calletro.zapp.model

import com.calletro.util.AppData

object APAppMetaData {
    /**
     * The url of [file] in [folder] on the CDN that the cdnBaseUrl setting names.
     */
    @JvmStatic
    fun buildUrl(folder: String, file: String): String =
        "${AppData.getProperty("cdnBaseUrl").trimEnd('/')}/$folder/$file"
}
