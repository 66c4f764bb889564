/*
 * Shows a tab's sections as a RecyclerView list. Each section inflates one view: its title line is
 * hidden when the title has no content, and its rows are rebuilt from the items on every bind.
 * Toggle items become switches, and every other item kind becomes a key and value row. A section's
 * switches are wired only after all its rows exist, so a change to one switch can refresh all of
 * them. The diff keys sections on tab and title and redraws one when anything in it differs.
 */
package p.haeg.adnetwork

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.mibefen.sdk.R

/** A tab's sections: each shows its title, when it has one, and a row per item. */
class DashboardSectionAdapter :
    ListAdapter<DashboardSection, DashboardSectionAdapter.SectionViewHolder>(SectionDiff) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder =
        SectionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_dashboard_section, parent, false))

    override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.tv_section_title)
        private val rows: LinearLayout = view.findViewById(R.id.ll_section_items)

        fun bind(section: DashboardSection) {
            val context = itemView.context
            title.text = section.title.get(context)
            // A resource title always shows the line, while a literal title shows it only when its
            // text is not empty.
            title.visibility = if (section.title.hasContent()) View.VISIBLE else View.GONE
            // A recycled holder may still carry another section's rows, so they are removed before
            // this section's rows are added.
            rows.removeAllViews()
            // The switches are gathered here and wired after the loop, so each listener can reach
            // every switch of the section.
            val toggles = mutableListOf<Pair<Switch, DashboardItem.ToggleItem>>()
            section.items.forEach { item ->
                when (item) {
                    is DashboardItem.ToggleItem -> {
                        val row = LayoutInflater.from(context).inflate(R.layout.item_dashboard_toggle, rows, false)
                        row.findViewById<Switch>(R.id.sw_item_toggle).also {
                            it.text = item.title.get(context)
                            toggles.add(it to item)
                        }
                        row.findViewById<TextView>(R.id.tv_item_description).text = item.description.get(context)
                        rows.addView(row)
                    }
                    is DashboardItem.ValueItem -> addValueRow(item.key.get(context), item.value.get(context))
                    is DashboardItem.HeaderItem -> addValueRow(item.format.name, "")
                    is DashboardItem.StatusItem -> addValueRow(item.status.name, "")
                    is DashboardItem.NetworkListItem ->
                        addValueRow(context.getString(R.string.ah_dashboard_bidders), item.networks.joinToString(", "))
                    is DashboardItem.AdNetworkItem -> addValueRow(
                        item.networkName,
                        listOfNotNull(
                            item.version,
                            item.bidders.joinToString(", ").takeIf { it.isNotEmpty() },
                            item.initStatus,
                            item.bidderStatus,
                            item.adapterStatus.name
                        ).joinToString("\n")
                    )
                }
            }
            // By this point every row has been added, so the list of switches is complete.
            showToggles(toggles)
        }

        /** Each switch shows its value; a change is handed on, and then every switch shows its new value. */
        private fun showToggles(toggles: List<Pair<Switch, DashboardItem.ToggleItem>>) {
            toggles.forEach { (switch, item) ->
                switch.setOnCheckedChangeListener(null)
                // The listener is cleared first, so setting isChecked from fetchValue does not
                // hand the value back to onValueChange.
                switch.isChecked = item.fetchValue()
                switch.setOnCheckedChangeListener { _, checked ->
                    item.onValueChange(checked)
                    // After a change every switch is read again, since one onValueChange may alter
                    // what another switch's fetchValue returns. Because listeners are cleared
                    // before each set, this does not loop.
                    showToggles(toggles)
                }
            }
        }

        private fun addValueRow(key: String, value: String) {
            // The row is inflated against rows for its layout params but not attached to it, and
            // is then added in item order.
            val row = LayoutInflater.from(rows.context).inflate(R.layout.item_dashboard_value, rows, false)
            row.findViewById<TextView>(R.id.tv_item_key).text = key
            row.findViewById<TextView>(R.id.tv_item_value).text = value
            rows.addView(row)
        }
    }

    private object SectionDiff : DiffUtil.ItemCallback<DashboardSection>() {
        /**
         * Sections with the same tab and title count as the same entry, so a changed item list
         * updates that entry in place.
         */
        override fun areItemsTheSame(oldItem: DashboardSection, newItem: DashboardSection) =
            oldItem.tab == newItem.tab && oldItem.title == newItem.title

        /**
         * This data-class equality compares tab, title and items. ToggleItem is a plain class
         * compared by identity, so newly built toggles always count as changed.
         */
        override fun areContentsTheSame(oldItem: DashboardSection, newItem: DashboardSection) = oldItem == newItem
    }
}
