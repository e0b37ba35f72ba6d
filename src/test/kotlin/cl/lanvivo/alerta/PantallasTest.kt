package cl.lanvivo.alerta

import android.Manifest
import org.junit.Before
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PantallasTest : ConCentral() {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun permisos() = shadowOf(cx).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)

    @Test fun puestaEnMarchaConCodigo() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Escribe el código que te entregó tu empresa").assertExists()
            compose.onNode(hasSetTextAction()).performTextInput("abcd123")
            compose.onNodeWithText("Activar mi botón").assertIsNotEnabled()
            compose.onNode(hasSetTextAction()).performTextInput("4")
            compose.onNodeWithText("Activar mi botón").assertIsEnabled().performClick()
            hasta { shadowOf(cx).peekNextStartedActivity() != null }
            assertEquals("prueba", central.alertas.values.single().getString("origen"))
        }
        val siguiente = shadowOf(cx).nextStartedActivity
        assertEquals(MainActivity::class.java.name, siguiente.component?.className)
        ActivityScenario.launch<MainActivity>(siguiente).use {
            compose.onNodeWithText("Mantén apretado 2 segundos").assertExists()
        }
    }
}
