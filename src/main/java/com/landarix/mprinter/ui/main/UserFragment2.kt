/*
 * Swaps in its own layout and adds click handling for two rows. onViewCreated lets UserFragment
 * bind first, then routes the personal and setting rows to this onClick. That onClick opens
 * PersonalFragment or SettingFragment through BackAbleActivity and passes every other view on to
 * UserFragment's onClick.
 */
package com.landarix.mprinter.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.allen.library.SuperTextView
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.user.PersonalFragment
import com.landarix.mprinter.ui.user.SettingFragment

/**
 * The "Me" tab of the non-international builds: everything UserFragment shows, plus the entries
 * to the profile and the settings screens.
 */
class UserFragment2 : UserFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<SuperTextView>(R.id.personal_stv).setOnClickListener(this)
        view.findViewById<SuperTextView>(R.id.setting_stv).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Rows not handled here keep the base class's behaviour, so both fragments share one click
        // entry point.
        when (v!!.id) {
            R.id.personal_stv -> startActivity(BackAbleActivity.newIntent(PersonalFragment::class.java))
            R.id.setting_stv -> startActivity(BackAbleActivity.newIntent(SettingFragment::class.java))
            else -> super.onClick(v)
        }
    }
}
