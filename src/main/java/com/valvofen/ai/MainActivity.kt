package com.valvofen.ai

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the first frame is already laid out behind the system bars.
        enableEdgeToEdge()
        setContent {
            MaterialTheme {
                ValvofenApp()
            }
        }
    }
}
