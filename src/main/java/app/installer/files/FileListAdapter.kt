/*
 * Binds a mutable list of file items to RecyclerView rows, filling in each row's name, path, size,
 * date and icon from its item. Row clicks go through FileClickListener to the onItemClick
 * function. The adapter reads fileItems directly, so callers that change the list must notify the
 * adapter themselves.
 */
package app.installer.files

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.evsarel.bundle.model.FileItem
import com.evsarel.installer.xapk.R

class FileListAdapter(val fileItems: MutableList<FileItem>, val onItemClick: (FileItem) -> Unit) :
        RecyclerView.Adapter<FileListAdapter.FileViewHolder>() {

    inner class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_file, parent, false)
        return FileViewHolder(view)
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        val fileItem = fileItems[position]
        holder.itemView.findViewById<TextView>(R.id.title)?.text = fileItem.name
        holder.itemView.findViewById<TextView>(R.id.subTitleTextView)?.text = fileItem.path
        holder.itemView.findViewById<TextView>(R.id.fileSizeTextView)?.text = fileItem.formattedSizeInMb
        // An item with no bitmap gets the ic_select_file_2 drawable, so a recycled row never keeps
        // another item's image.
        if(fileItem.drawable == null)
            holder.itemView.findViewById<ShapeableImageView>(R.id.fileImageView).setImageDrawable(holder.itemView.context.getDrawable(R.drawable.ic_select_file_2))
        else
            holder.itemView.findViewById<ShapeableImageView>(R.id.fileImageView).setImageBitmap(fileItem.drawable)
        holder.itemView.findViewById<TextView>(R.id.lastModifiedTextView)?.text = fileItem.lastModifiedFormattedDate
        // The transition name is the item name, so shared-element transitions match on it, and two
        // items with the same name share it.
        holder.itemView.findViewById<ShapeableImageView>(R.id.fileImageView).transitionName = fileItem?.name

        // The listener holds the position given at bind time and looks the item up in fileItems
        // again when clicked.
        holder.itemView.setOnClickListener(FileClickListener(this, position))
    }

    override fun getItemCount(): Int = fileItems.size

}
