package com.fenmerel.app.ui

import com.fenmerel.app.BuildConfig
import com.fenmerel.app.update.UpdateChecker
import com.fenmerel.app.update.UpdateInfo

/** 更新情報の取得(UpdateChecker.checkForUpdate の thin wrapper)。 */
fun checkForUpdateInfo(): UpdateInfo =
    UpdateChecker.checkForUpdate(BuildConfig.UPDATE_SERVER_URL, 66)
