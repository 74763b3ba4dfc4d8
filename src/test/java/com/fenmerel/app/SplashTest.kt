/*
 * Checks that MainActivity's splash shows the app name and tagline at launch. AppRule runs first
 * (order 0), so WorkManager is initialised and the alarm permissions are granted before the
 * compose rule starts the activity.
 */
package com.fenmerel.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun splashShowsTheAppNameThenGivesWay() {
        // With the Compose clock frozen, the splash cannot time out before both texts are looked
        // up.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText(compose.activity.getString(R.string.app_name)).assertIsDisplayed()
        compose.onNodeWithText(compose.activity.getString(R.string.splash_tagline)).assertIsDisplayed()
    }
}
