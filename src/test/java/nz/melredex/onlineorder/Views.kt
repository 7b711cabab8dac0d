package nz.melredex.onlineorder

import android.view.View
import android.view.ViewGroup

/** Every view under [v], depth first, [v] included. */
fun allViews(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()
