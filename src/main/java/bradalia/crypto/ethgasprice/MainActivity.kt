/*
 * Puts FirstFragment into the content view on first launch only, and passes each options-menu pick
 * to the last registered listener as the item's title text. A pick made before any listener
 * registers is consumed and dropped.
 */
package bradalia.crypto.ethgasprice

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.FragmentActivity

/**
 * Hosts [FirstFragment] and hands the chosen currency on to it.
 */
class MainActivity : FragmentActivity() {
    private var fragmentRefreshListener: FragmentRefreshListener? = null

    interface FragmentRefreshListener {
        fun onRefresh(currency: String)
    }

    fun setFragmentRefreshListener(listener: FragmentRefreshListener) {
        fragmentRefreshListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the fragment itself, so adding it again here
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, FirstFragment()).commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    // Each item's title is its currency code.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        fragmentRefreshListener?.onRefresh(item.title.toString())
        return true
    }
}
