/*
 * A fragment that shows one photo from ImageUtils.listPhotoFiles, picked by the index that
 * newInstance stores in its arguments. On attach it hands itself to the host's DetailListener.
 * When its view is created it lists the files again and decodes the chosen one, reduced by a power
 * of two while it still covers 1024 by 1024.
 */
package com.dalvirio.surya.android.heartphotomaker.gallery

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import app.selvatra.ImageUtils
import com.dalvirio.surya.android.heartphotomaker.R
import image.BitmapLoader

/**
 * Shows one of the photos in the SelvaTraMaker folder (before Android 10), by its index in
 * ImageUtils.listPhotoFiles.
 */
class GalleryDetailFragment : Fragment() {
    interface DetailListenerProvider {
        fun getDetailListener(): DetailListener
    }

    interface DetailListener {
        fun onFragmentAttached(fragment: GalleryDetailFragment)
    }

    /**
     * The host activity must implement DetailListenerProvider; otherwise the cast throws
     * ClassCastException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as DetailListenerProvider).getDetailListener().onFragmentAttached(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout's root must be an ImageView, as onViewCreated casts the view to one.
        return inflater.inflate(R.layout.fragment_gallery_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val files = ImageUtils.listPhotoFiles()
        // A missing key reads as 0.
        val index = requireArguments().getInt("index")
        // With no photos the index is -1 and the view stays empty.
        if (index in files.indices) {
            (view as ImageView).setImageBitmap(BitmapLoader.decodeBitmap(files[index].absolutePath, 1024, 1024))
        }
    }

    companion object {
        val logTag: String = GalleryDetailFragment::class.java.simpleName

        fun newInstance(index: Int): Fragment {
            val fragment = GalleryDetailFragment()
            fragment.arguments = Bundle().apply { putInt("index", index) }
            return fragment
        }
    }
}
