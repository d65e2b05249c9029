package net.solrevex.voice

import androidx.activity.ComponentActivity

/**
 * Overrides nothing, so every lifecycle step uses ComponentActivity's defaults.
 */
class MainActivity : ComponentActivity() {
}
