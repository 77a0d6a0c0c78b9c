/*
 * Shows a static about screen: onCreate inflates the layout, then initViews binds the views,
 * installs the toolbar as the action bar with a back icon that closes the activity, and fills in a
 * fixed version label. Other screens open it through the companion's start.
 */
package com.ixleto.thundervpn.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.ixleto.thundervpn.R

class AboutUsActivity : AppCompatActivity() {
    private lateinit var textTitle: TextView
    private lateinit var toolbar: Toolbar
    private lateinit var textVersion: TextView

    private fun initViews() {
        textTitle = findViewById(R.id.textTitle)
        toolbar = findViewById(R.id.toolbar)
        textVersion = findViewById(R.id.textVersion)

        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_back)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        textVersion.text = "v2.6.6"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about_us)

        initViews()
    }

    /**
     * start only builds an explicit intent to this class with no extras, so the screen depends on
     * nothing but its layout.
     */
    companion object AboutUsLauncher {
        fun start(context: Context) {
            val intent = Intent(context, AboutUsActivity::class.java)
            context.startActivity(intent)
        }
    }
}
