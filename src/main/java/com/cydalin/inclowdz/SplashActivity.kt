/*
 * Shows the splash layout, then after SPLASH_DELAY (1500 ms) on the main looper sets RESULT_OK and
 * finishes, so the activity that started it for a result hears back.
 */
package com.cydalin.inclowdz

import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        Handler(Looper.getMainLooper()).postDelayed(
            {
                setResult(RESULT_OK)
                finish()
            },
            SPLASH_DELAY
        )
    }

    companion object {
        private const val SPLASH_DELAY = 1500L
    }
}
