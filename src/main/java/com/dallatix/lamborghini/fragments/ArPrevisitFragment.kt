package com.dallatix.lamborghini.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dallatix.lamborghini.R
import com.dallatix.utilities.BaseFragment

/**
 * Shown before the visit: tells the user the AR experience unlocks at the museum.
 */
class ArPrevisitFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_previsit_ar, container, false)
    }

    companion object {
        fun newInstance(): ArPrevisitFragment = ArPrevisitFragment()
    }
}
