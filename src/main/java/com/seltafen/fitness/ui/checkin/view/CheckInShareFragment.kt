/*
 * Builds a shareable before/after comparison of two check-in photos, lets the user pick an overlay
 * that rewrites the captions under each photo, and shares a snapshot of that comparison as an
 * image. The arguments carry a photo map keyed "before" and "after" plus a photo index. setViews
 * hands the map to the view model, loads both photos and writes the day-difference text.
 * setAdapter then fills the overlay list and preselects an entry. Each overlay pick goes through
 * onOverlayClick, which updates the selection flags, rewrites the captions and stores the chosen
 * key. The share button renders layout_compare_photos to a bitmap, caches it and sends it with
 * ACTION_SEND.
 */
package com.seltafen.fitness.ui.checkin.view

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.drawToBitmap
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.checkin.delegate.ShareOverlayCell
import com.seltafen.fitness.modules.checkin.models.ComparePhotosModel
import com.seltafen.fitness.modules.checkin.models.ShareOverlayModel
import com.seltafen.fitness.modules.checkin.view.AbstractCheckInShareFragment
import com.seltafen.fitness.modules.progress.ProgressUtils
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.imageCompression.ImageCompressionUtil
import com.seltafen.fitness.support.utils.ImageReferenceUtils
import com.seltafen.fitness.support.utils.NumberFormatter
import com.seltafen.fitness.support.utils.UploadFileSource
import com.seltafen.fitness.support.utils.ViewUtils
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.CustomTypefaceSpan
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.checkin.adapter.CheckInShareAdapter
import com.seltafen.fitness.ui.home.HomeActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder

import timber.log.Timber

/**
 * Acts as its own click listener and as the adapter's overlay listener, so back, share and overlay
 * row taps all end up in this class.
 */
class CheckInShareFragment :
    AbstractCheckInShareFragment(),
    View.OnClickListener,
    CheckInShareAdapter.ShareOverlayListener {
    /**
     * Assigned in setAdapter; changeSelectedValue casts entries to ShareOverlayCell, so every
     * position it touches must hold one.
     */
    private lateinit var overlayList: List<Cell>
    /**
     * Position into each side's imageList; stays 0 until setViews reads the "index" argument.
     */
    private var index: Int = 0
    private var adapter = CheckInShareAdapter(this)
    /**
     * -1 means nothing is selected yet; otherwise it is the row whose selected flag must be
     * cleared on the next different pick.
     */
    private var selectedIndex: Int = -1
    /**
     * Key of the last chosen overlay, with "NONE" meaning date-only captions; rewritten on every
     * overlay click.
     */
    var fireStoreKey: String? = null

    companion object {
        /**
         * Stores the map under "photoMap" and the index under "index", the same keys setViews
         * reads back; the map's values must serialise when the bundle is saved.
         */
        fun newInstance(
            index: Int,
            hashMap: HashMap<String, ComparePhotosModel>
        ): CheckInShareFragment {
            return CheckInShareFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("photoMap", hashMap)
                    putInt("index", index)
                }
            }

        }
    }

    override fun getLayoutRes() = R.layout.fragment_checkin_share

    /**
     * setAdapter comes last because its default selection calls onOverlayClick, which reads
     * viewModel.photoMap, and setViews has to provide that map first.
     */
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        initHeaderView()
        setListeners()
        setViews()
        setAdapter()
    }

    override fun onAttach(
        context: Context
    ) {
        // The as? cast gives null for any host other than HomeActivity, so the bottom navigation
        // is hidden only in that activity.
        super.onAttach(context)
        (activity as? HomeActivity)?.hideBottomNavigation()
    }

    private fun setAdapter() {
        requireView().findViewById<RecyclerView>(R.id.rv_options).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rv_options).adapter = adapter
        // changeSelectedValue flips flags on these cells and then notifies the adapter by
        // position, so positions in this list must match the adapter's rows.
        overlayList = viewModel.getOverlayList().toMutableList()
        adapter.setData(overlayList)
        // The third overlay is selected by default when available
        if (overlayList.size > 2) {
            // Assumes the entry at index 2 is a ShareOverlayCell; any other cell type there throws
            // ClassCastException.
            val shareOverlayModel = (overlayList[2] as ShareOverlayCell).shareOverlayModel
            onOverlayClick(2, shareOverlayModel)
        }
    }

    /**
     * Reads the arguments, aligns the captions, loads both photos and formats the day-difference
     * text, in that order.
     */
    private fun setViews() {
        val bundle = this.arguments
        bundle?.let {
            index = it.getInt("index")
            // Bundle hands back a plain Serializable, so the cast to the typed map is unchecked
            // and is trusted to match what newInstance stored.
            @Suppress("UNCHECKED_CAST")
            val photoMap = it.getSerializable("photoMap") as HashMap<String, ComparePhotosModel>
            viewModel.setPhotoMapAndGenerateCellList(photoMap)
        }
        // Bias 0 pins the before captions to the left edge and bias 1 pins the after captions to
        // the right, so the two sides sit against the outer edges.
        requireView().findViewById<View>(R.id.layout_compare_photos).run {
            findViewById<View>(R.id.layout_bottom_before).run {
                findViewById<AppCompatTextView>(R.id.tv_date).run {
                    val params = this.layoutParams as ConstraintLayout.LayoutParams
                    params.horizontalBias = 0f
                    this.layoutParams = params
                }
                findViewById<AppCompatTextView>(R.id.tv_day).run {
                    val params = this.layoutParams as ConstraintLayout.LayoutParams
                    params.horizontalBias = 0f
                    this.layoutParams = params
                }
            }
            findViewById<View>(R.id.layout_bottom_after).run {
                findViewById<AppCompatTextView>(R.id.tv_date).run {
                    val params = this.layoutParams as ConstraintLayout.LayoutParams
                    params.horizontalBias = 1f
                    this.layoutParams = params
                }
                findViewById<AppCompatTextView>(R.id.tv_day).run {
                    val params = this.layoutParams as ConstraintLayout.LayoutParams
                    params.horizontalBias = 1f
                    this.layoutParams = params
                }
            }
        }

        // Runs only when the before image has photoData. The full image loads from the storage
        // reference named "<imageType.key>_<identifier>", and the inline imageData decoded by
        // getRequestBuilder serves as a thumbnail until it arrives. imageList.get(index) throws if
        // index is past the end of the list.
        viewModel.photoMap["before"]?.imageList?.get(index)?.photoData?.let {
            Glide.with(
                requireView().findViewById<View>(R.id.layout_compare_photos)
                    .findViewById<AppCompatImageView>(R.id.iv_before)
            )
                .asBitmap()
                .load(
                    ImageReferenceUtils.getDownloadStorageRef(
                        UploadFileSource.CHECK_IN, "${
                            viewModel.photoMap["before"]?.imageList?.get(
                                index
                            )?.imageType?.key
                        }_${
                            viewModel.photoMap["before"]?.imageList?.get(
                                index
                            )?.identifier
                        }",
                        false
                    )
                )
                .thumbnail(
                    getRequestBuilder(
                        requireView().findViewById<View>(R.id.layout_compare_photos)
                            .findViewById<AppCompatImageView>(R.id.iv_before),
                        viewModel.photoMap["before"]?.imageList?.get(index)?.photoData?.imageData
                    )
                )
                .into(
                    requireView().findViewById<View>(R.id.layout_compare_photos)
                        .findViewById<AppCompatImageView>(R.id.iv_before)
                )
        }
        // Same loading as the before photo, using the after entry at the same index.
        viewModel.photoMap["after"]?.imageList?.get(index)?.photoData?.let {
            Glide.with(
                requireView().findViewById<View>(R.id.layout_compare_photos)
                    .findViewById<AppCompatImageView>(R.id.iv_after)
            )
                .asBitmap()
                .load(
                    ImageReferenceUtils.getDownloadStorageRef(
                        UploadFileSource.CHECK_IN, "${
                            viewModel.photoMap["after"]?.imageList?.get(index)?.imageType?.key
                        }_${
                            viewModel.photoMap["after"]?.imageList?.get(index)?.identifier
                        }",
                        false
                    )
                )
                .thumbnail(
                    getRequestBuilder(
                        requireView().findViewById<View>(R.id.layout_compare_photos)
                            .findViewById<AppCompatImageView>(R.id.iv_after),
                        viewModel.photoMap["after"]?.imageList?.get(index)?.photoData?.imageData
                    )
                )
                .into(
                    requireView().findViewById<View>(R.id.layout_compare_photos)
                        .findViewById<AppCompatImageView>(R.id.iv_after)
                )
        }
        // Both dates are strings in "dd MMM yyyy" form; their difference in days is turned into
        // display text by ProgressUtils.
        val afterDate = viewModel.photoMap["after"]?.date
        val beforeDate = viewModel.photoMap["before"]?.date
        val data = ProgressUtils.getProgressionDayDurationValue(
            DateHelper.getDaysDifference(
                afterDate,
                beforeDate,
                "dd MMM yyyy"
            )
        )
        Visibility(true, requireView().findViewById<AppCompatTextView>(R.id.tvDayDiff))
        val tvDayDiff = requireView().findViewById<AppCompatTextView>(R.id.tvDayDiff)
        val dayDiffText = SpannableString(data)
        // Emphasise the part between the first and the last space
        val start = if (dayDiffText.indexOf(" ") != -1) dayDiffText.indexOf(" ") else 0
        // Worked example: for "in 3 weeks" the first space is at 2 and the last at 4, so the span
        // covers " 3". With no space the whole text is styled. With exactly one space, start
        // equals end and nothing is styled.
        val end = if (dayDiffText.lastIndexOf(" ") == -1) dayDiffText.length else dayDiffText.lastIndexOf(" ")
        val font = ResourcesCompat.getFont(requireContext(), R.font.montserratbold)
        if (font != null) {
            // Both the bold face and the 1.153x size are applied only when the font resource
            // loads; otherwise the text stays plain.
            dayDiffText.setSpan(CustomTypefaceSpan("", font), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            dayDiffText.setSpan(RelativeSizeSpan(1.153f), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        }
        tvDayDiff.text = dayDiffText
    }

    /**
     * Sends both the back icon and the share button to onClick, which tells them apart by view id.
     */
    private fun setListeners() {
        requireView().findViewById<View>(R.id.layout_header)
            .findViewById<AppCompatImageView>(R.id.iv_back).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_share).setOnClickListener(this)
    }

    /**
     * Shows the back icon and the title in the shared header layout and sets the share-progress
     * title text.
     */
    private fun initHeaderView() {
        requireView().findViewById<View>(R.id.layout_header)
            .findViewById<AppCompatImageView>(R.id.iv_back).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.layout_header)
            .findViewById<AppCompatTextView>(R.id.tv_title).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.layout_header)
            .findViewById<AppCompatTextView>(R.id.tv_title).text =
            this.getString(com.seltafen.fitness.ui.R.string.shareProgressTitle)
    }

    override fun onClick(
        v: View?
    ) {
        // A null view or an unmatched id falls through without doing anything.
        when (v?.id) {
            com.dgates.app.R.id.iv_back -> {
                activity?.onBackPressed()
            }

            com.dgates.app.R.id.btn_share -> {
                createBitmapAndShare()
            }
        }
    }

    private fun createBitmapAndShare() {
        try {
            // drawToBitmap throws if the view has not been laid out, and the catch below handles
            // that. The snapshot holds the captions as currently shown, so the chosen overlay
            // appears in the shared image.
            val bitmap = requireView().findViewById<View>(R.id.layout_compare_photos).drawToBitmap()
            val uri = ViewUtils.saveImageToCache(bitmap)
            // A null URI from the cache save ends the share silently.
            uri?.let { shareImage(it) }
        } catch (ex: Exception) {
            // Failures are only logged, through a new Exception that carries only the original
            // message.
            Timber.e(Exception(ex.message))
        }
    }

    private fun shareImage(
        uri: Uri
    ) {
        // Runs inside createBitmapAndShare's try, so an ActivityNotFoundException from a missing
        // share target is logged there. The read grant lets the receiving app open the content
        // URI.
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.type = "image/jpg"
        startActivity(intent)
    }

    override fun onOverlayClick(
        position: Int,
        shareOverlayModel: ShareOverlayModel
    ) {
        // The selection flags are updated first, then the captions are rewritten, then the key is
        // stored for later reads.
        changeSelectedValue(position)
        changeViews(shareOverlayModel.firestoreKey)
        this.fireStoreKey = shareOverlayModel.firestoreKey
    }

    private fun changeViews(
        firestoreKey: String
    ) {
        // The literal "NONE" selects date-only captions; any other key is used directly to look up
        // measurementMap on both sides.
        if (firestoreKey == "NONE") {
            onNoneSelected()
        } else {
            onMeasurementSelected(firestoreKey)
        }
    }

    /**
     * Moves the raw date string into tv_day and puts the measurement value and unit into tv_date
     * on each side.
     */
    private fun onMeasurementSelected(
        firestoreKey: String
    ) {
        requireView().findViewById<View>(R.id.layout_compare_photos).findViewById<View>(R.id.layout_bottom_before)
            .findViewById<AppCompatTextView>(R.id.tv_day).text =
            viewModel.photoMap["before"]?.date ?: getString(
                R.string.empty_text
            )
        requireView().findViewById<View>(R.id.layout_compare_photos).findViewById<View>(R.id.layout_bottom_after)
            .findViewById<AppCompatTextView>(R.id.tv_day).text =
            viewModel.photoMap["after"]?.date ?: getString(R.string.empty_text)

        // A missing side or measurement gives "0", which blanks that caption below. A real value
        // that formats as "0" is blanked the same way.
        val value1 = getFormattedText(
            viewModel.photoMap["before"]?.measurementMap?.get(
                firestoreKey
            )?.value
        )
        // The enlarged span ends at the first space of the joined text, so its boundary depends on
        // where string_with_space places the unit.
        val unit1 =
            getString(com.seltafen.fitness.ui.R.string.string_with_space,
                viewModel.photoMap["before"]?.measurementMap?.get(firestoreKey)?.unitType?.unit)
        val value2 =
            getFormattedText(viewModel.photoMap["after"]?.measurementMap?.get(firestoreKey)?.value)
        val unit2 = getString(com.seltafen.fitness.ui.R.string.string_with_space,
            viewModel.photoMap["after"]?.measurementMap?.get(
                firestoreKey
            )?.unitType?.unit)
        val spannableString1 = SpannableString(
            TextUtils.concat(
                if (value1 == "0") "" else value1,
                if (value1 == "0") "" else unit1
            )
        )
        // Enlarge the value part, which ends at the first space
        val end1 = if (spannableString1.indexOf(" ") != -1) spannableString1.indexOf(" ") else 0
        // Worked example: "72.5" joined with a unit reading " kg" gives "72.5 kg"; the first space
        // is at 4, so "72.5" is drawn at twice the size. If there is no space, end1 is 0 and the
        // span is empty.
        if (value1 != "0") {
            spannableString1.setSpan(RelativeSizeSpan(2f), 0, end1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        }

        val spannableString2 = SpannableString(
            TextUtils.concat(
                if (value2 == "0") "" else value2,
                if (value2 == "0") "" else unit2
            )
        )
        // Same value/unit split and enlargement for the after side.
        val end2 = if (spannableString2.indexOf(" ") != -1) spannableString2.indexOf(" ") else 0
        if (value2 != "0") {
            spannableString2.setSpan(RelativeSizeSpan(2f), 0, end2, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        }
        // The measurement text reuses the tv_date slot, which onNoneSelected fills with the day
        // number instead.
        requireView().findViewById<View>(R.id.layout_compare_photos).findViewById<View>(R.id.layout_bottom_before)
            .findViewById<AppCompatTextView>(R.id.tv_date).text =
            spannableString1

        requireView().findViewById<View>(R.id.layout_compare_photos).findViewById<View>(R.id.layout_bottom_after)
            .findViewById<AppCompatTextView>(R.id.tv_date).text =
            spannableString2
    }

    /**
     * For each side, shows the day-of-month part of the "dd MMM yyyy" date, large and bold, in
     * tv_date and the "MMM yyyy" part in tv_day. A date that cannot be formatted, or a missing
     * side, falls back to empty_text.
     */
    private fun onNoneSelected() {
        val beforeDay = DateHelper.formatDate(
            "dd MMM yyyy",
            "dd",
            viewModel.photoMap["before"]?.date
        ) ?: getString(R.string.empty_text)
        val beforeDaySpannable = SpannableString(beforeDay)
        val beforeFont = ResourcesCompat.getFont(requireContext(), R.font.montserratbold)
        if (beforeFont != null) {
            beforeDaySpannable.setSpan(
                CustomTypefaceSpan("", beforeFont),
                0,
                beforeDaySpannable.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        // The double size applies even when the bold font fails to load; only the typeface is
        // conditional.
        beforeDaySpannable.setSpan(RelativeSizeSpan(2f), 0, beforeDaySpannable.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        requireView().findViewById<View>(R.id.layout_compare_photos).findViewById<View>(R.id.layout_bottom_before)
            .findViewById<AppCompatTextView>(R.id.tv_date).text = beforeDaySpannable

        requireView().findViewById<View>(R.id.layout_compare_photos).findViewById<View>(R.id.layout_bottom_before)
            .findViewById<AppCompatTextView>(R.id.tv_day).text =
            DateHelper.formatDate(
                "dd MMM yyyy",
                "MMM yyyy",
                viewModel.photoMap["before"]?.date
            ) ?: getString(R.string.empty_text)

        // Same day and month-year split for the after date.
        val afterDay = DateHelper.formatDate(
            "dd MMM yyyy",
            "dd",
            viewModel.photoMap["after"]?.date
        ) ?: getString(R.string.empty_text)
        val afterDaySpannable = SpannableString(afterDay)
        val afterFont = ResourcesCompat.getFont(requireContext(), R.font.montserratbold)
        if (afterFont != null) {
            afterDaySpannable.setSpan(
                CustomTypefaceSpan("", afterFont),
                0,
                afterDaySpannable.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        afterDaySpannable.setSpan(RelativeSizeSpan(2f), 0, afterDaySpannable.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        requireView().findViewById<View>(R.id.layout_compare_photos).findViewById<View>(R.id.layout_bottom_after)
            .findViewById<AppCompatTextView>(R.id.tv_date).text = afterDaySpannable

        requireView().findViewById<View>(R.id.layout_compare_photos).findViewById<View>(R.id.layout_bottom_after)
            .findViewById<AppCompatTextView>(R.id.tv_day).text =
            DateHelper.formatDate(
                "dd MMM yyyy",
                "MMM yyyy",
                viewModel.photoMap["after"]?.date
            ) ?: getString(R.string.empty_text)
    }

    /**
     * Worked example: from -1, picking 2 marks row 2 and sets selectedIndex to 2. Picking 0 next
     * clears row 2, marks row 0 and sets selectedIndex to 0. Picking the current row again changes
     * nothing, so a selection can never be cleared by tapping it.
     */
    private fun changeSelectedValue(
        position: Int
    ) {
        if (position != selectedIndex && selectedIndex != -1) {
            (overlayList[selectedIndex] as ShareOverlayCell).shareOverlayModel.selected = false
            adapter.notifyItemChanged(selectedIndex)
            (overlayList[position] as ShareOverlayCell).shareOverlayModel.selected = true
            adapter.notifyItemChanged(position)
            selectedIndex = position

        } else if (selectedIndex == -1) {
            (overlayList[position] as ShareOverlayCell).shareOverlayModel.selected = true
            adapter.notifyItemChanged(position)
            selectedIndex = position
        }
    }

    /**
     * Returns null when there is no inline base64 data. Otherwise it returns a request that
     * decodes the string with ImageCompressionUtil and loads the result as a bitmap, tied to the
     * given view's lifecycle.
     */
    private fun getRequestBuilder(
        imageView: ImageView,
        base64String: String?
    ): RequestBuilder<Bitmap>? {
        return if (base64String == null)
            null
        else
            Glide
                .with(imageView)
                .asBitmap()
                .load(ImageCompressionUtil.decode(base64String))
    }

    /**
     * Null maps to the "0" sentinel that onMeasurementSelected checks; any other value goes
     * through NumberFormatter.
     */
    private fun getFormattedText(
        value: Double?
    ): String {
        return if (value == null)
            "0"
        else
            NumberFormatter.formatNumber(value)
    }
}
