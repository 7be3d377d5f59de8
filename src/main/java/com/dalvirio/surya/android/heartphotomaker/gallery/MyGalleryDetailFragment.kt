/*
 * A fragment that shows one of the images returned by ImageItem.listImages, picked by the index
 * newInstance stores in its arguments. Attaching passes it to the host's AttachListener. Creating
 * the view lists the images again and shows the chosen item's thumbnail at 1024 by 1024.
 */
package com.dalvirio.surya.android.heartphotomaker.gallery

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import app.util.ImageItem
import com.dalvirio.surya.android.heartphotomaker.R

/**
 * Shows one of the app's photos in MediaStore (Android 10 and later), by its index in
 * ImageItem.listImages.
 */
class MyGalleryDetailFragment : Fragment() {
    interface AttachListenerProvider {
        fun getAttachListener(): AttachListener
    }

    interface AttachListener {
        fun onFragmentAttached(fragment: MyGalleryDetailFragment)
    }

    /**
     * Throws ClassCastException unless the host implements AttachListenerProvider.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as AttachListenerProvider).getAttachListener().onFragmentAttached(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root view is cast to ImageView in onViewCreated, so the layout must keep an
        // ImageView at its root.
        return inflater.inflate(R.layout.fragment_gallery_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list is read each time the view is made, so an index only means something against
        // the list at that moment.
        val images = ImageItem.listImages(requireContext())
        val index = requireArguments().getInt("index")
        // With no photos the index is -1 and the view stays empty.
        if (index in images.indices) {
            (view as ImageView).setImageBitmap(images[index].loadThumbnail(requireContext(), 1024, 1024))
        }
    }

    companion object {
        fun newInstance(index: Int): Fragment {
            val fragment = MyGalleryDetailFragment()
            fragment.arguments = Bundle().apply { putInt("index", index) }
            return fragment
        }
    }
}
