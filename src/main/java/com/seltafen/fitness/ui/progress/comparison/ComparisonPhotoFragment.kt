/*
 * Shows one before/after photo pair, taken at a single position from the "before" and "after"
 * lists of a photo map passed in through the fragment arguments. newInstance stores the map, index
 * and source in a Bundle, and viewInitialization reads them back. It then adjusts the card's
 * layout according to source and loads both images with Glide. Each image gets a thumbnail decoded
 * from its embedded base64 data. Its file path is skipped while a sticky upload event that is not
 * yet UPLOADED names that same photo.
 */
package com.seltafen.fitness.ui.progress.comparison

import android.os.Build
import android.os.Bundle
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.checkin.models.ComparePhotosModel
import com.seltafen.fitness.modules.progress.view.AbstractComparisonPhotoFragment
import com.seltafen.fitness.support.common.BaseEventClass
import com.seltafen.fitness.support.common.FileUploadData
import com.seltafen.fitness.support.common.FitnessEventBus
import com.seltafen.fitness.support.common.UploadState
import com.seltafen.fitness.support.extension.dipToPixels
import com.seltafen.fitness.support.imageCompression.ImageCompressionUtil
import com.seltafen.fitness.ui.checkin.view.CheckInShareFragment
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.core.PlainFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.signature.ObjectKey
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ComparisonPhotoFragment : AbstractComparisonPhotoFragment(), View.OnClickListener,
    FragmentNavigation {

    /**
     * Position used in both the before and the after image list, so the two images always come
     * from the same slot.
     */
    private var index: Int = 0
    /**
     * Chooses the layout variant in viewInitialization; 5645 is also the fallback when the
     * argument is absent.
     */
    private var source: Int = 5645
    /**
     * Only the "before" and "after" keys are read.
     */
    private var photoMap = HashMap<String, ComparePhotosModel>()

    override fun getLayoutRes(): Int {
        return com.seltafen.fitness.R.layout.layout_check_in_compare_photos
    }

    override fun onStart() {
        super.onStart()
        // Registration lasts only while the fragment is started, paired with the unSubscribe in
        // onStop.
        FitnessEventBus.subscribe(this)
    }

    override fun onStop() {
        super.onStop()
        FitnessEventBus.unSubscribe(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadStateEvent(event: BaseEventClass) {
    }

    companion object {
        /**
         * Packs the map, index and source under the same keys that viewInitialization reads back.
         */
        fun newInstance(
            index: Int,
            source: Int,
            hashMap: HashMap<String, ComparePhotosModel>,
        ): ComparisonPhotoFragment {
            val fragment = ComparisonPhotoFragment()
            val bundle = Bundle().apply {
                putSerializable("photoMap", hashMap)
                putInt("index", index)
                putInt("source", source)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        arguments?.let {
            index = it.getInt("index")
            // Callers must supply "photoMap", because a bundle without it fails this non-null
            // cast.
            photoMap = it.getSerializable("photoMap") as HashMap<String, ComparePhotosModel>
            source = it.getInt("source", 5645)
        }
        // For 5645 the card gets 15dp margins on the left, top and right, no bottom margin, and a
        // 12dp corner radius. For 56435 it loses its elevation. Any other value leaves the
        // inflated layout unchanged.
        if (source == 5645) {
            val layoutParams = (requireView().findViewById<CardView>(R.id.cv_comparison)
                .layoutParams as ConstraintLayout.LayoutParams)
            // Without a context, the margins and radius are left as inflated.
            context?.let {
                layoutParams.setMargins(
                    it.dipToPixels(15F), it.dipToPixels(15F),
                    it.dipToPixels(15F), 0
                )
                requireView().findViewById<CardView>(R.id.cv_comparison).radius =
                    it.dipToPixels(12F).toFloat()

            }

            requireView().findViewById<AppCompatImageView>(R.id.iv_share).visibility = View.GONE
            requireView().findViewById<AppCompatImageView>(R.id.iv_share).setOnClickListener(this)

            setShareButton()
        } else if (source == 56435) {
            // View elevation exists only from API 21, so the call is skipped below it.
            if (Build.VERSION.SDK_INT >= 21) {
                requireView().findViewById<CardView>(R.id.cv_comparison).elevation = 0F
            }
            requireView().findViewById<AppCompatImageView>(R.id.iv_share).visibility = View.GONE
        }
        setImageData()
    }

    private fun setShareButton() {

        if ((photoMap["before"]?.imageList?.size ?: 0) > index &&
            photoMap["before"]?.imageList?.get(index)?.photoData != null &&
            (photoMap["after"]?.imageList?.size ?: 0) > index &&
            photoMap["after"]?.imageList?.get(index)?.photoData != null
        ) {
            requireView().findViewById<AppCompatImageView>(R.id.iv_share).visibility = View.GONE

        } else {
            requireView().findViewById<AppCompatImageView>(R.id.iv_share).visibility = View.GONE
        }
    }

    private fun setImageData() {
        // May be null when no upload event has been posted.
        val fileToUPload = FitnessEventBus.getStickyEvent(FileUploadData::class.java)

        // Also true when there is no event, but then fileName is null and every condition below
        // ends up false.
        val dataCondition = fileToUPload?.uploadState != UploadState.UPLOADED

        val beforeData = photoMap["before"]?.imageList?.getOrNull(index)
        val afterData = photoMap["after"]?.imageList?.getOrNull(index)
        val fileName = fileToUPload?.fileName
        // A photo whose file is still being uploaded is not loaded from its path
        val firstCondition =
            dataCondition && fileName?.contains("${beforeData?.imageType?.displayText ?: ""}", true) == true
        // Example: identifier "front_1.jpg" is cut before its last dot to "front_1", and an
        // identifier without a dot is used whole. A pending upload whose name contains the type
        // text (case-insensitive) and "front_1" (case-sensitive) marks the before photo as
        // uploading.
        val secondCondition = firstCondition
                && fileName?.contains("${beforeData?.identifier?.substring(0, if (beforeData?.identifier?.lastIndexOf(".") == -1) beforeData?.identifier?.length ?: 0 else beforeData?.identifier?.lastIndexOf(".") ?: 0) ?: ""}") == true
        val thirdCondition = dataCondition &&
                fileName?.contains("${afterData?.imageType?.displayText ?: ""}", true) == true
        // Same two-part test for the after photo.
        val fourthCondition = thirdCondition
                && fileName?.contains("${afterData?.identifier?.substring(0, if (afterData?.identifier?.lastIndexOf(".") == -1) afterData?.identifier?.length ?: 0 else afterData?.identifier?.lastIndexOf(".") ?: 0) ?: ""}") == true


        // The size check guards get(index) when one list is shorter than the other.
        if ((photoMap["before"]?.imageList?.size ?: 0) > index) {
            val imageData = photoMap["before"]?.imageList?.get(index)
            // The signature keys Glide's cache on the base64 data, so changed embedded data does
            // not reuse an old cached result. While the photo is uploading, or when it has no
            // photoData, an empty string is loaded instead of bestPath().
            Glide.with(requireView().findViewById<AppCompatImageView>(R.id.iv_before))
                .asBitmap()
                .signature(ObjectKey(imageData?.photoData?.imageData ?: ""))
                .load(if (secondCondition.not() && imageData?.photoData != null) imageData.bestPath() else "")
                .thumbnail(getRequestBuilder(requireView().findViewById(R.id.iv_before),
                    photoMap["before"]?.imageList?.get(index)?.photoData?.imageData
                ))
                .placeholder(R.drawable.ic_placeholder_big)
                .into(requireView().findViewById<AppCompatImageView>(R.id.iv_before))
        }

        if ((photoMap["after"]?.imageList?.size ?: 0) > index) {
            val imageData = photoMap["after"]?.imageList?.get(index)
            // Mirrors the before image, using fourthCondition in place of secondCondition.
            Glide.with(requireView().findViewById<AppCompatImageView>(R.id.iv_after))
                .asBitmap()
                .signature(ObjectKey(imageData?.photoData?.imageData ?: ""))
                .load(if (fourthCondition.not() && imageData?.photoData != null) imageData.bestPath() else "")
                .thumbnail(getRequestBuilder(requireView().findViewById(R.id.iv_after),
                    photoMap["after"]?.imageList?.get(index)?.photoData?.imageData
                ))
                .placeholder(R.drawable.ic_placeholder_big)
                .into(requireView().findViewById<AppCompatImageView>(R.id.iv_after))
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Opens CheckInShareFragment in the fl_content container with the same index and map.
            // The host activity must be a BaseActivity, or the cast fails.
            com.dgates.app.R.id.iv_share -> {

                startFragment(
                    activity as BaseActivity<*>,
                    com.seltafen.fitness.R.id.fl_content,
                    CheckInShareFragment.newInstance(index, photoMap) as PlainFragment
                )

            }
        }
    }

    /**
     * Builds the thumbnail request from base64 data decoded by ImageCompressionUtil. A null string
     * returns null, which thumbnail() takes as no thumbnail.
     */
    private fun getRequestBuilder(imageView: ImageView, base64String: String?): RequestBuilder<Bitmap>? {
        base64String ?: return null

        return Glide.with(imageView)
            .asBitmap()
            .load(ImageCompressionUtil.decode(base64String))
    }
}
