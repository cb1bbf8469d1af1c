// Stand-in for androidx.appcompat (not served here): a plain Activity.
package androidx.appcompat.app

import android.app.Activity

/**
 * A plain Activity, which needs no AppCompat theme.
 */
open class AppCompatActivity : Activity()
