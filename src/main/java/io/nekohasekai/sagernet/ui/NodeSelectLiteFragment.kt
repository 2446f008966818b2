/*
 * Shows a two-level node picker: a list of node categories and, after one is tapped, the profiles
 * in that category, with back navigation returning to the category list. reloadProfiles reads
 * every profile from the database into allProfiles and redraws whichever level is showing. Every
 * profile and group listener callback reruns it on the main thread. Tapping a node selects it, and
 * when the service is connected a confirmation is asked first and the connection is restarted. The
 * toolbar menu starts a concurrent URL test over the profiles on screen, or starts updates for all
 * subscription groups, and DataStore.runningTest keeps two tests from overlapping.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.aidl.TrafficData
import io.nekohasekai.sagernet.bg.proto.UrlTest
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.group.GroupUpdater
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.getReadableMessage
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.plugin.PluginManager

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * The profile and group listener registrations are added in onViewCreated and removed in
 * onDestroyView, so callbacks are only requested while this fragment's views exist.
 */
class NodeSelectLiteFragment : ToolbarFragment(R.layout.layout_node_select_lite),
    ProfileManager.Listener,
    GroupManager.Listener {

    private lateinit var categoryList: RecyclerView
    private lateinit var nodeList: RecyclerView
    private lateinit var emptyView: TextView
    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var nodeAdapter: NodeAdapter

    /**
     * Null means the category list is showing; otherwise the node list for this category is
     * showing. showNodes sets it and onBackPressed clears it.
     */
    private var currentCategory: LiteNodeCategory? = null
    /**
     * The unfiltered result of proxyDao.getAll(); visible subsets, per-category counts and the
     * recommendation source are all derived from it on demand.
     */
    private var allProfiles: List<ProxyEntity> = emptyList()
    /**
     * Kept so onDestroyView can cancel a URL test that is still running.
     */
    private var testJob: Job? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_24)
        toolbar.setNavigationOnClickListener {
            // The navigation icon first tries to step back from a node list; only at the category
            // level does it switch to the configuration fragment.
            if (!onBackPressed()) {
                (requireActivity() as MainActivity).displayFragmentWithId(R.id.nav_configuration)
            }
        }
        toolbar.setTitle(R.string.lite_select_node)
        toolbar.inflateMenu(R.menu.node_select_lite_menu)
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_lite_speed_test -> {
                    runUrlTest()
                    true
                }
                R.id.action_lite_update_subscription -> {
                    updateSubscriptions()
                    true
                }
                else -> false
            }
        }

        categoryList = view.findViewById(R.id.lite_category_list)
        nodeList = view.findViewById(R.id.lite_node_list)
        emptyView = view.findViewById(R.id.lite_node_empty)

        categoryAdapter = CategoryAdapter()
        nodeAdapter = NodeAdapter()
        categoryList.layoutManager = LinearLayoutManager(requireContext())
        nodeList.layoutManager = LinearLayoutManager(requireContext())
        categoryList.adapter = categoryAdapter
        nodeList.adapter = nodeAdapter

        ProfileManager.addListener(this)
        GroupManager.addListener(this)

        // Listeners are registered before this first load, so a change made during the load still
        // triggers another reload.
        reloadProfiles()
    }

    override fun onBackPressed(): Boolean {
        if (currentCategory == null) {
            // At the category level there is nothing to pop, so returning false leaves back
            // handling to the caller.
            return false
        }
        currentCategory = null
        toolbar.setTitle(R.string.lite_select_node)
        showCategories()
        // Category counts are computed when rows bind, so the rows are rebound to reflect the
        // current allProfiles.
        categoryAdapter.notifyDataSetChanged()
        nodeAdapter.submit(emptyList(), allProfiles)
        return true
    }

    override fun onDestroyView() {
        // The flag is also reset here because a cancelled test may not reach the code that
        // normally clears it, which would block later tests.
        testJob?.cancel()
        DataStore.runningTest = false
        ProfileManager.removeListener(this)
        GroupManager.removeListener(this)
        super.onDestroyView()
    }

    private fun reloadProfiles() {
        // Runs on the calling thread; every caller in this class reaches it on the main thread.
        allProfiles = SagerDatabase.proxyDao.getAll()
        val category = currentCategory
        if (category == null) {
            showCategories()
        } else {
            showNodes(category)
        }
        // Called for both levels because CategoryHolder.bind recounts nodes from allProfiles, and
        // those counts go stale after any reload.
        categoryAdapter.notifyDataSetChanged()
    }

    private fun showCategories() {
        categoryList.isVisible = true
        nodeList.isVisible = false
        // The categories stay listed even when empty; the message appears only when no profile at
        // all is visible.
        emptyView.isVisible = LiteUi.visibleProfiles(allProfiles).isEmpty()
        emptyView.setText(R.string.lite_node_empty)
    }

    private fun showNodes(category: LiteNodeCategory) {
        currentCategory = category
        toolbar.setTitle(category.titleRes)
        val nodes = LiteUi.filterProfiles(category, allProfiles)
        categoryList.isVisible = false
        nodeList.isVisible = true
        emptyView.isVisible = nodes.isEmpty()
        emptyView.setText(R.string.lite_node_empty_in_category)
        // The adapter receives all profiles rather than only the category's nodes so it can judge
        // recommendations against the whole visible set.
        nodeAdapter.submit(nodes, allProfiles)
    }

    private fun handleProfileClick(profile: ProxyEntity) {
        // Tapping the node that is already selected changes nothing.
        if (DataStore.selectedProxy == profile.id) {
            (requireActivity() as MainActivity).snackbar(R.string.lite_node_already_selected).show()
            return
        }
        // When connected, switching is confirmed first and then restarts the proxy so the new node
        // takes effect.
        if (DataStore.serviceState.connected) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.lite_node_switch_title)
                .setMessage(R.string.lite_node_switch_message)
                .setPositiveButton(R.string.confirm) { _, _ ->
                    switchProfile(profile, true)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            return
        }
        // Started but not connected is treated as busy, and the tap is refused with a processing
        // message.
        if (DataStore.serviceState.started) {
            (requireActivity() as MainActivity).snackbar(R.string.home_processing).show()
            return
        }
        // With the service stopped, the selection is stored without any restart.
        switchProfile(profile, false)
    }

    private fun switchProfile(profile: ProxyEntity, restartProxy: Boolean) {
        LiteUi.selectProfile(profile)
        // Reloading moves the selected marker to the new node in the list.
        reloadProfiles()
        (requireActivity() as MainActivity).snackbar(R.string.lite_node_selected).show()
        if (restartProxy) {
            (requireActivity() as MainActivity).restartConnectionAfterProfileSwitch()
        }
    }

    private fun runUrlTest() {
        // This is a shared DataStore flag, so a test started from another screen also blocks this
        // one.
        if (DataStore.runningTest) {
            (requireActivity() as MainActivity).snackbar(R.string.connection_test_testing).show()
            return
        }

        val category = currentCategory
        // The test covers exactly what the user is looking at: the current category's nodes, or
        // every visible profile at the category level.
        val profiles = if (category != null) {
            LiteUi.filterProfiles(category, allProfiles)
        } else {
            LiteUi.visibleProfiles(allProfiles)
        }
        if (profiles.isEmpty()) {
            (requireActivity() as MainActivity).snackbar(R.string.lite_node_test_empty).show()
            return
        }

        DataStore.runningTest = true
        (requireActivity() as MainActivity).snackbar(R.string.lite_node_test_start).show()

        testJob = runOnDefaultDispatcher {
            try {
                val profileQueue = ConcurrentLinkedQueue(profiles)
                val testedProfiles = ConcurrentHashMap.newKeySet<ProxyEntity>()
                val workers = ArrayList<Job>()
                // For example, a setting of 10 with 3 profiles gives 3 workers, and a setting of 0
                // is raised to 1. profiles is non-empty at this point.
                val concurrent = DataStore.connectionTestConcurrent.coerceAtLeast(1)
                val concurrentCount = concurrent.coerceAtMost(profiles.size.coerceAtLeast(1))
                repeat(concurrentCount) {
                    workers.add(launch(Dispatchers.IO) {
                        // Each worker uses its own UrlTest instance.
                        val test = UrlTest()
                        while (isActive) {
                            // poll removes each profile from the shared queue, so each profile is
                            // tested by exactly one worker, and a worker stops once the queue is
                            // empty.
                            val profile = profileQueue.poll() ?: break
                            // status: 1 = available, 2 = plugin missing, 3 = test failed
                            profile.status = 0
                            try {
                                profile.ping = test.doTest(profile).toInt()
                                profile.status = 1
                                profile.error = null
                            } catch (e: PluginManager.PluginNotFoundException) {
                                profile.status = 2
                                profile.error = e.getReadableMessage()
                            } catch (e: Exception) {
                                profile.status = 3
                                profile.error = e.getReadableMessage()
                            }
                            testedProfiles.add(profile)
                            // postUpdate publishes each result as soon as it is ready; the batched
                            // database write comes only after every worker has finished.
                            ProfileManager.postUpdate(profile)
                        }
                    })
                }
                // If the job is cancelled, this throws and the outer catch handles it.
                workers.joinAll()
                if (testedProfiles.isNotEmpty()) {
                    // Only profiles that were actually tested are written, and each affected group
                    // is reloaded once because toSet removes duplicate group ids.
                    ProfileManager.updateProfile(testedProfiles.toList())
                    testedProfiles.map { it.groupId }.toSet().forEach {
                        GroupManager.postReload(it)
                    }
                }
                onMainDispatcher {
                    // The result may arrive after the fragment has left its activity, and
                    // requireActivity would throw then, so the UI work is skipped.
                    if (isAdded) {
                        DataStore.runningTest = false
                        reloadProfiles()
                        (requireActivity() as MainActivity).snackbar(R.string.lite_node_test_done)
                            .show()
                    }
                }
            } catch (e: Exception) {
                // Reached on any failure of the test run, including cancellation, which is logged
                // and then reported in a snackbar if the fragment is still added.
                Logs.w(e)
                onMainDispatcher {
                    if (isAdded) {
                        DataStore.runningTest = false
                        (requireActivity() as MainActivity).snackbar(e.getReadableMessage()).show()
                    }
                }
            }
        }
    }

    private fun updateSubscriptions() {
        // type 1: subscription groups
        val groups = SagerDatabase.groupDao.allGroups().filter { it.type == 1 }
        // With no subscription groups, nothing starts and the user is told why.
        if (groups.isEmpty()) {
            (requireActivity() as MainActivity).snackbar(R.string.group_not_subscription).show()
            return
        }
        groups.forEach {
            // One update is started per subscription group; the list then refreshes through
            // groupUpdated or onUpdated when those fire.
            GroupUpdater.startUpdate(it, true)
        }
        (requireActivity() as MainActivity).snackbar(R.string.lite_subscription_updating).show()
    }

    /**
     * Each listener callback switches to the main dispatcher and reloads the full list instead of
     * patching the single changed profile or group.
     */
    override suspend fun onAdd(profile: ProxyEntity) {
        onMainDispatcher {
            reloadProfiles()
        }
    }

    /**
     * Traffic figures are not shown on this screen, so they are ignored.
     */
    override suspend fun onUpdated(data: TrafficData) {
    }

    override suspend fun onUpdated(profile: ProxyEntity, noTraffic: Boolean) {
        onMainDispatcher {
            reloadProfiles()
        }
    }

    override suspend fun onRemoved(groupId: Long, profileId: Long) {
        onMainDispatcher {
            reloadProfiles()
        }
    }

    override suspend fun groupAdd(group: ProxyGroup) {
        onMainDispatcher {
            reloadProfiles()
        }
    }

    override suspend fun groupUpdated(group: ProxyGroup) {
        onMainDispatcher {
            reloadProfiles()
        }
    }

    override suspend fun groupUpdated(groupId: Long) {
        onMainDispatcher {
            reloadProfiles()
        }
    }

    override suspend fun groupRemoved(groupId: Long) {
        onMainDispatcher {
            reloadProfiles()
        }
    }

    inner class CategoryAdapter : RecyclerView.Adapter<CategoryHolder>() {

        /**
         * Rows follow the declaration order of the LiteNodeCategory enum.
         */
        private val categories = LiteNodeCategory.values().toList()

        override fun getItemCount() = categories.size

        override fun onBindViewHolder(holder: CategoryHolder, position: Int) {
            holder.bind(categories[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryHolder {
            return CategoryHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_lite_node_category_item, parent, false)
            )
        }
    }

    inner class CategoryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val title = itemView.findViewById<TextView>(R.id.lite_category_title)
        private val subtitle = itemView.findViewById<TextView>(R.id.lite_category_subtitle)
        private val count = itemView.findViewById<TextView>(R.id.lite_category_count)

        fun bind(category: LiteNodeCategory) {
            title.setText(category.titleRes)
            subtitle.setText(category.subtitleRes)
            // The count is recomputed on every bind, which is why callers rebind all rows after
            // allProfiles changes.
            val nodeCount = LiteUi.filterProfiles(category, allProfiles).size
            count.text = getString(R.string.lite_node_count_format, nodeCount)
            itemView.setOnClickListener {
                showNodes(category)
            }
        }
    }

    inner class NodeAdapter : RecyclerView.Adapter<NodeHolder>() {

        /**
         * The nodes of the current category, in the order returned by LiteUi.filterProfiles.
         */
        private var profiles: List<ProxyEntity> = emptyList()
        /**
         * All visible profiles, kept so that recommendation is judged across every category and
         * not just the one displayed.
         */
        private var recommendationSource: List<ProxyEntity> = emptyList()

        override fun getItemCount() = profiles.size

        override fun onBindViewHolder(holder: NodeHolder, position: Int) {
            holder.bind(profiles[position], recommendationSource)
        }

        fun submit(nodes: List<ProxyEntity>, allVisibleProfiles: List<ProxyEntity>) {
            profiles = nodes
            // Filters to the visible profiles here, so callers may pass the unfiltered list.
            recommendationSource = LiteUi.visibleProfiles(allVisibleProfiles)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NodeHolder {
            return NodeHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_lite_node_item, parent, false)
            )
        }
    }

    inner class NodeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val name = itemView.findViewById<TextView>(R.id.lite_node_name)
        private val protocol = itemView.findViewById<TextView>(R.id.lite_node_protocol)
        private val delay = itemView.findViewById<TextView>(R.id.lite_node_delay)
        private val recommended = itemView.findViewById<TextView>(R.id.lite_node_recommended)
        private val selected = itemView.findViewById<TextView>(R.id.lite_node_selected)

        fun bind(profile: ProxyEntity, allVisibleProfiles: List<ProxyEntity>) {
            name.text = profile.displayName()
            protocol.text = profile.displayType()
            recommended.isVisible = LiteUi.isRecommended(profile, allVisibleProfiles)
            // Read live from DataStore on each bind, so the marker follows selection changes after
            // a reload.
            selected.isVisible = DataStore.selectedProxy == profile.id

            // Status 1 shows the measured ping. Statuses 2 (plugin missing) and 3 (test failed)
            // both show unavailable. Anything else, including 0, shows the empty placeholder.
            delay.text = when (profile.status) {
                1 -> getString(R.string.available, profile.ping)
                2, 3 -> getString(R.string.unavailable)
                else -> getString(R.string.lite_delay_empty)
            }

            // The click handler captures this bound profile, so a recycled holder acts on its most
            // recent binding.
            itemView.setOnClickListener {
                handleProfileClick(profile)
            }
        }
    }
}
