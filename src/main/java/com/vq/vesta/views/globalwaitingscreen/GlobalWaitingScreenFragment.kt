/*
 * Counts down once a second on the main looper, showing minutes and seconds, then unwinds the back
 * stack to the caller's tag and runs the callback. The time, caller tag and detail travel in the
 * arguments; the callback is only a field.
 */
package com.vq.vesta.views.globalwaitingscreen

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vq.vesta.R
import com.vq.vesta.views.BaseFragment
import kotlinx.android.synthetic.main.fragment_global_waiting_screen.*

/** Shows [detail] and the time left; when the time is up it goes back to the caller and calls onFinished. */
class GlobalWaitingScreenFragment : BaseFragment() {

    // Set only by newInstance; a fragment the system rebuilds from its arguments keeps this empty
    // default.
    private var onFinished: () -> Unit = {}
    private val handler = Handler(Looper.getMainLooper())
    private var timeLeft = 0L

    private val tick = object : Runnable {
        override fun run() {
            // Checked before drawing, so a time that is not a whole number of seconds still ends:
            // 1500 shows 0 min 1 s, 500 shows 0 min 0 s, then -500 finishes.
            if (timeLeft <= 0) {
                navigator.popFragmentUntilTag(
                    requireActivity().supportFragmentManager, R.id.frame_container, requireArguments().getString(CALLER_TAG)!!
                )
                onFinished()
                return
            }
            // For example, 125000 ms gives 2 minutes and 5 seconds.
            text_waiting_time.text = getString(R.string.time_left, timeLeft / 60_000, timeLeft / 1000 % 60)
            timeLeft -= 1000
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_global_waiting_screen, container, false)

    override fun setupUI() {
        text_waiting_detail.text = requireArguments().getString(DETAIL)
        timeLeft = requireArguments().getLong(TIME)
        // Draws the first value at once instead of a second later.
        tick.run()
    }

    override fun onDestroyView() {
        // Drops the pending tick so it never touches the views after they are gone.
        handler.removeCallbacks(tick)
        super.onDestroyView()
    }

    companion object {
        private const val TIME = "TIME"
        private const val CALLER_TAG = "CALLER_TAG"
        private const val DETAIL = "DETAIL"

        fun newInstance(time: Long, callerTag: String, detail: String, onFinished: () -> Unit) =
            GlobalWaitingScreenFragment().apply {
                arguments = Bundle().apply {
                    putLong(TIME, time)
                    putString(CALLER_TAG, callerTag)
                    putString(DETAIL, detail)
                }
                this.onFinished = onFinished
            }
    }
}
