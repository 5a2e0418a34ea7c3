/*
 * Shows the widget gallery as a Compose screen, themed from the stored personalization settings.
 */
package com.pridavio.monaura.widgets

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.pridavio.monaura.MonauraApplication
import com.pridavio.monaura.core.designsystem.MonauraTheme

class WidgetGalleryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as MonauraApplication
        setContent {
            MonauraTheme(app.personalizationRepository.load().themeMode, app.personalizationRepository.load().accentPreset) {
                // The gallery's callback closes this activity.
                WidgetGallery { finish() }
            }
        }
    }
}
