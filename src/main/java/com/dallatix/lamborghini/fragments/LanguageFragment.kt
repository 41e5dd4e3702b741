/*
 * Lists languages in a RecyclerView and reports a tapped one to a host that implements
 * ILanguageListener. onAttach resolves the listener through getTarget, and onCreate loads the list
 * used for lookups. onViewCreated then wires the layout manager, the click handler and the
 * adapter, and a tap maps its row position to an entry of that list and forwards it.
 */
package com.dallatix.lamborghini.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dallatix.lamborghini.R
import com.dallatix.lamborghini.adapters.LanguageAdapter
import com.dallatix.lamborghini.dataSource.DataProvider
import com.dallatix.utilities.BaseFragment
import com.dallatix.utilities.ItemClickSupport
import com.dallatix.virtuallyyours.core.models.Language

class LanguageFragment : BaseFragment() {

    interface ILanguageListener {
        fun onLanguageClicked(language : Language)
    }

    private var callback: ILanguageListener? = null
    /**
     * Starts empty and is replaced in onCreate; click positions index into it.
     */
    private var languages: ArrayList<Language> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        languages = Language.QueryManager.getAllAvailableLanguages()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_languages, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)

        ItemClickSupport.addTo(view.findViewById<RecyclerView>(R.id.recyclerView)).setOnItemClickListener(object : ItemClickSupport.OnItemClickListener {
            override fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View) {
                // The row position indexes the languages list loaded in onCreate, not the list
                // handed to the adapter below.
                val selectedLanguage = languages[position];
                callback?.onLanguageClicked(selectedLanguage)
            }
        })
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = LanguageAdapter(DataProvider.getLanguages())
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The result of getTarget is cast to ILanguageListener, so it must implement that
        // interface or the cast throws ClassCastException.
        callback = getTarget(ILanguageListener::class.java) as ILanguageListener
    }

    companion object {
        fun newInstance(): LanguageFragment = LanguageFragment()
    }
}
