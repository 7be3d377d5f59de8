/*
 * Runs the app's start screen: it binds a start button, a continue button and a thumbnail of the
 * newest saved item, and reports choices to a listener taken from the host activity. The host must
 * implement ListenerProvider, and onAttach reads its listener before any click can reach onClick.
 * onViewCreated wires the views, and each onResume then shows or hides the continue button from
 * ImageInfo2.load and redraws the thumbnail, so both follow changes made while another screen was
 * on top. The options menu opens settings, an Instagram tag page or a Twitter search.
 */
package com.dalvirio.surya.android.heartphotomaker.gui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import app.selvatra.ImageFileUtils
import app.selvatra.ImageUtils
import app.util.DisplayUtil
import app.util.ImageItem
import app.util.ShareHelper

import anim.AnimationFactory

import com.dalvirio.surya.android.heartphotomaker.R
import com.dalvirio.surya.android.heartphotomaker.gallery.ActivityMyGallery
import com.dalvirio.surya.android.heartphotomaker.gui.setting.SettingsActivity
import com.dalvirio.surya.android.heartphotomaker.model.ImageInfo2

class TitleFragment : Fragment(), View.OnClickListener {
    /**
     * Callbacks to the host: onContinue receives the ImageInfo2 loaded when the continue button is
     * tapped, and onFragmentAttached is called from onAttach with this fragment.
     */
    interface TitleListener {
        fun onContinue(info: ImageInfo2?)
        fun onFragmentAttached(fragment: TitleFragment)
    }

    /**
     * Must be implemented by the host activity; onAttach throws ClassCastException otherwise, and
     * the listener returned there must not be null because it is dereferenced with !!.
     */
    interface ListenerProvider {
        val listener: TitleListener?
    }

    protected var listener: TitleListener? = null
    /**
     * These view references stay null until bindViews runs in onViewCreated, so refreshThumbnail
     * and updateContinueButton only work once the view exists, as they do from onResume.
     */
    protected var continueButton: View? = null
    protected var thumbnailContainer: View? = null
    protected var thumbnailImage: ImageView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_title, container, false)
    }

    /**
     * Routes clicks on the start, thumbnail and continue buttons to the single onClick handler,
     * and keeps the thumbnail views and continue button for later show and hide calls.
     */
    fun bindViews(v: View) {
        v.findViewById<View>(R.id.button_start).setOnClickListener(this)
        v.findViewById<View>(R.id.button_thumbnail).setOnClickListener(this)
        thumbnailContainer = v.findViewById(R.id.thumbnailContainer)
        thumbnailImage = v.findViewById(R.id.imageView_thumbnail)
        continueButton = v.findViewById(R.id.button_continue)

        continueButton?.setOnClickListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is ListenerProvider) {
            throw ClassCastException(
                context.javaClass.simpleName + " must implements "
                        + ListenerProvider::class.java.simpleName
            )
        }

        // ホストのアクティビティーからリスナを取得
        listener = context.listener
        // Called right away, so the host holds a reference to this fragment before onCreateView
        // has run.
        listener!!.onFragmentAttached(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handled items return true; any other item is passed to the superclass so the activity or
        // other fragments can handle it.
        var ret = true
        when (item.itemId) {
            R.id.action_appinfo -> {
                val intent = Intent(activity, SettingsActivity::class.java)
                startActivity(intent)
            }
            R.id.action_instagram -> {
                openInstagramTag()
            }
            R.id.action_twitter -> {
                ShareHelper.searchOnTwitter(requireActivity(), "#SelvaTraMaker")
            }

            else -> ret = super.onOptionsItemSelected(item)
        }
        return ret
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.title, menu)
        val item = menu.findItem(R.id.action_twitter)
        // The Twitter entry is visible only when that app package is installed, so the search
        // action can only be chosen in that case.
        item.isVisible = ShareHelper.isAppInstalled(requireActivity(), "com.twitter.android")
    }

    /**
     * Returns true when at least one activity answers the intent; MATCH_DEFAULT_ONLY limits the
     * query to activities with the DEFAULT category, which implicit startActivity calls require.
     */
    protected fun canResolveIntent(ctx: Context?, intent: Intent): Boolean {
        val packageManager = ctx!!.packageManager
        val list = packageManager.queryIntentActivities(
            intent, PackageManager.MATCH_DEFAULT_ONLY
        )
        return list.size > 0
    }

    protected fun openInstagramTag() {
        val tag = "heartphotomaker"
        val uri = Uri.parse("https://www.instagram.com/tags/$tag")
        val instagramIntent = Intent(Intent.ACTION_VIEW, uri)
        // Pinning the package opens the tag page in the Instagram app; when it cannot handle the
        // intent, the same URI is sent with no package so any viewer, such as a browser, can open
        // it.
        instagramIntent.setPackage("com.instagram.android")
        if (canResolveIntent(requireContext(), instagramIntent)) {
            startActivity(instagramIntent)
        } else {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the screen returns to the front; false means the thumbnail appears
        // without the scale animation.
        updateContinueButton()
        refreshThumbnail(false)
    }

    override fun onClick(v: View) {
        // 新規ボタン
        if (v.id == R.id.button_start) {
            // The settings fragment is added by tag with no container id and without a back stack
            // entry, so this fragment stays attached beneath it.
            requireFragmentManager().beginTransaction().apply {
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                add(InitialSettingFragment.newInstance(), InitialSettingFragment.TAG)
                commit()
            }
        } else if (v.id == R.id.button_continue) {
            // The info is loaded again at tap time; the button is only visible when the load in
            // the last onResume returned non-null.
            listener?.onContinue(ImageInfo2.load(requireContext()))
        } else if (v.id == R.id.button_thumbnail) {
            val intent = Intent(context, ActivityMyGallery::class.java)
            startActivity(intent)
        } else {
            // Only the three views wired in bindViews use this listener, so any other id reaching
            // here throws.
            throw RuntimeException("unknown view id")
        }
    }

    /**
     * Used on Android 10 and newer: shows the last entry of ImageItem.listImages as a 100 by 100
     * thumbnail, or hides the container when the list is empty.
     */
    fun showMediaThumbnail(animationEnabled: Boolean) {
        val images = ImageItem.listImages(requireContext())
        if (images.isEmpty()) {
            thumbnailContainer!!.visibility = View.GONE
            return
        }

        val last = images.size
        // The list was checked as non-empty, so last - 1 is a valid index; with 3 images this
        // picks index 2.
        val image = images[last - 1]
        thumbnailContainer!!.visibility = View.VISIBLE
        val thumbnail = image.loadThumbnail(requireContext(), 100, 100)
        val drawable = BitmapDrawable(requireContext().resources, thumbnail)
        thumbnailImage!!.setImageDrawable(drawable)
        // CENTER_CROP fills the view and cuts off whatever overflows, so a non-square thumbnail is
        // not letterboxed.
        thumbnailImage!!.scaleType = ImageView.ScaleType.CENTER_CROP

        if (animationEnabled) {
            val animation = AnimationFactory.createScaleAnimation(500, 0f, 1f)
            thumbnailContainer!!.startAnimation(animation)
        }
    }

    /**
     * Used below Android 10: takes the last file from ImageUtils.listPhotoFiles and builds its
     * thumbnail by file extension; a null or unrecognised extension hides the container instead.
     */
    fun showLegacyThumbnail(animationEnabled: Boolean) {
        val files = ImageUtils.listPhotoFiles()
        if (files.size == 0) {
            thumbnailContainer?.visibility = View.GONE
            return
        }

        thumbnailContainer?.visibility = View.VISIBLE

        // リストの最後の画像を表示
        val last = files.size
        val file = files[last - 1]
        val ext = ImageFileUtils.getExtension(file.absolutePath)

        if (ext == null) {
            thumbnailContainer?.visibility = View.GONE
            return
        } else if (ext.equals("MP4", ignoreCase = true)) {
            // MP4 files get a MICRO_KIND frame thumbnail built from the video path.
            val thumbnail: Bitmap? = ThumbnailUtils.createVideoThumbnail(
                file.absolutePath,
                MediaStore.Images.Thumbnails.MICRO_KIND
            )
            val drawable = BitmapDrawable(requireContext().resources, thumbnail)
            thumbnailImage?.setImageDrawable(drawable)
        } else if (ext.equals("JPG", ignoreCase = true) || ext.equals("GIF", ignoreCase = true)) {
            // JPG and GIF files are decoded at full size and then cut to a square of 56 dp
            // converted to pixels; OPTIONS_RECYCLE_INPUT recycles the full-size bitmap once the
            // smaller copy exists.
            var thumbnail: Bitmap? = BitmapFactory.decodeFile(file.absolutePath)
            val dim = DisplayUtil.dpToPx(requireContext(), 56f).toInt()
            thumbnail = ThumbnailUtils.extractThumbnail(
                thumbnail, dim, dim,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT
            )
            val drawable = BitmapDrawable(requireContext().resources, thumbnail)
            thumbnailImage?.setImageDrawable(drawable)
        } else {
            thumbnailContainer?.visibility = View.GONE
            return
        }
        // Reached only after a thumbnail was set, because each hiding branch above returns early.
        if (animationEnabled) {
            val animation = AnimationFactory.createScaleAnimation(500, 0f, 1f)
            thumbnailContainer?.startAnimation(animation)
        }
    }

    /**
     * A non-null result from ImageInfo2.load shows the continue button; otherwise GONE removes it
     * from the layout entirely.
     */
    protected fun updateContinueButton() {
        val info = ImageInfo2.load(requireContext())
        if (info == null) {
            continueButton?.visibility = View.GONE
        } else {
            continueButton?.visibility = View.VISIBLE
        }
    }

    fun refreshThumbnail(animationEnabled: Boolean) {
        // Q is API level 29; from that level up the ImageItem path is used, below it the
        // direct-file path.
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            showMediaThumbnail(animationEnabled)
        } else {
            showLegacyThumbnail(animationEnabled)
        }
    }

    companion object {
        fun newInstance(): TitleFragment {
            return TitleFragment()
        }

        /**
         * The class simple name, usable as a fragment tag when adding this fragment.
         */
        val TAG = TitleFragment::class.java.simpleName
    }
}
