package com.fenvitec.app

/**
 * One offered release; the dialog's arabic flag picks notesAr or notesEn.
 */
data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val minVersionCode: Long,
    val notesEn: String,
    val notesAr: String,
)
