/*
 * Shows the mass history list. In onCreate it injects the factory through the application
 * component, takes the MassViewModel scoped to the host activity and builds the adapter. After the
 * activity is created, it attaches the adapter to the recycler view and observes the history
 * LiveData for the life of the view. Each list it receives goes to the adapter, and the list being
 * empty shows or hides a "no history" message.
 */
package com.galritro.apac.massmanagement.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.galritro.apac.massmanagement.MassApplication
import com.galritro.apac.massmanagement.R
import com.galritro.apac.massmanagement.adapter.MassHistoryAdapter
import com.galritro.apac.massmanagement.viewmodel.MassViewModel
import javax.inject.Inject

class FragmentHistory: Fragment() {
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    lateinit var massViewModel: MassViewModel
    lateinit var massHistoryAdapter: MassHistoryAdapter

    companion object {
        fun newInstance(): FragmentHistory {
            return FragmentHistory()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (activity?.application as MassApplication).applicationComponent.inject(this)

        // Injection on the line above must come first because viewModelFactory is lateinit.
        // Scoping to the activity rather than the fragment gives the same view model instance that
        // the activity and its other fragments get.
        massViewModel = ViewModelProvider(activity!!, viewModelFactory).get(MassViewModel::class.java)

        massHistoryAdapter = MassHistoryAdapter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // FRAGMENT_HISTORY identifies the history fragment to the activity
        (activity as ActivityMain).setFragmentType(ActivityMain.FRAGMENT_HISTORY)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // view!! relies on onCreateView having returned the inflated layout before this callback
        // runs.
        view!!.findViewById<RecyclerView>(R.id.mass_history_recycler_view).adapter = massHistoryAdapter

        // Passing viewLifecycleOwner removes the observer when the view is destroyed, so a
        // recreated view registers a fresh one instead of stacking observers.
        massViewModel.getMassHistory().observe(viewLifecycleOwner, Observer { massHistories ->
            if (massHistories.isEmpty()) {
                view!!.findViewById<TextView>(R.id.no_mass_history_txt).visibility = View.VISIBLE
                // The empty list is still submitted so that rows left from an earlier list are
                // cleared.
                massHistoryAdapter.submitList(massHistories)
            }
            else {
                view!!.findViewById<TextView>(R.id.no_mass_history_txt).visibility = View.GONE
                massHistoryAdapter.submitList(massHistories)
            }
        })
    }
}
