/*
 * Wraps fragment transactions and activity starts so every screen moves the same way. Fragments go
 * into a container of the given FragmentManager, and optionally onto the back stack under their
 * tag. popFragmentUntilTag later uses that tag to unwind.
 */
package com.vq.vesta.views

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.vq.vesta.R
import com.vq.vesta.views.setuphub.SetupHubActivity

class Navigator {

    enum class AnimationType { NONE, RIGHT_LEFT }

    fun addFragment(
        fragmentManager: FragmentManager,
        containerId: Int,
        fragment: Fragment,
        tag: String,
        addToBackStack: Boolean,
        animationType: AnimationType
    ) {
        fragmentManager.beginTransaction().apply {
            if (animationType == AnimationType.RIGHT_LEFT) {
                // Enter and exit play when adding; the last two play when this entry is popped.
                setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
            }
            add(containerId, fragment, tag)
            // Without an entry, popBackStack and the back key leave this fragment in place.
            if (addToBackStack) addToBackStack(tag)
            commit()
        }
    }

    fun popFragment(fragmentManager: FragmentManager) {
        // Asynchronous: the top entry is removed when the manager runs its pending transactions,
        // not before this returns.
        fragmentManager.popBackStack()
    }

    fun startActivity(activity: Activity, cls: Class<out Activity>) {
        activity.startActivity(Intent(activity, cls))
    }

    /** Starts [cls] for a result delivered to [fragment] when given, else to [activity]. */
    fun startActivityForResult(
        activity: Activity?, fragment: Fragment?, cls: Class<out Activity>, extras: Bundle?, requestCode: Int
    ) {
        // The fragment's context wins; with both arguments null, activity!! throws.
        val context = fragment?.requireContext() ?: activity!!
        val intent = Intent(context, cls).apply { extras?.let { putExtras(it) } }
        if (fragment != null) fragment.startActivityForResult(intent, requestCode)
        else activity!!.startActivityForResult(intent, requestCode)
    }

    fun openSetupHub(activity: Activity, action: SetupHubActivity.Action) {
        // The enum goes in as a Serializable extra under SetupHubActivity.ACTION.
        activity.startActivity(Intent(activity, SetupHubActivity::class.java).putExtra(SetupHubActivity.ACTION, action))
    }

    /** Pops screens until the one added under [tag] is on top of the container. */
    fun popFragmentUntilTag(fragmentManager: FragmentManager, containerId: Int, tag: String) {
        // popBackStackImmediate runs at once, so each pass sees the new top; an empty back stack
        // ends the loop even when the tag never shows.
        while (fragmentManager.backStackEntryCount > 0 && fragmentManager.findFragmentById(containerId)?.tag != tag) {
            fragmentManager.popBackStackImmediate()
        }
    }

    fun showDialogFragment(fragmentManager: FragmentManager, fragment: DialogFragment, tag: String) {
        fragment.show(fragmentManager, tag)
    }
}
