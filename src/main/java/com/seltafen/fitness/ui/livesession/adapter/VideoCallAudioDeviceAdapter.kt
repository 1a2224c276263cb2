/*
 * Lists audio devices in a RecyclerView, marking the selected one and picking an icon per device
 * type. Tapping a row only hands its device to onDeviceSelected; the mark moves only after
 * updateAudioSource is called with the new selection. updateAudioSource replaces both the list and
 * the selection together, so rows never mix an old list with a new selection.
 */
package com.seltafen.fitness.ui.livesession.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.twilio.audioswitch.AudioDevice

class VideoCallAudioDeviceAdapter(
        var audioDevices: List<AudioDevice>,
        var selectedAudioDevice: AudioDevice?,
        var onDeviceSelected: (AudioDevice) -> Unit
) : RecyclerView.Adapter<VideoCallAudioDeviceAdapter.DeviceViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_audio_device, parent, false)
        return DeviceViewHolder(view)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        holder.bind(audioDevices[position])
    }

    override fun getItemCount(): Int {
        return audioDevices.size
    }

    fun updateAudioSource(audioDevice: List<AudioDevice>, selectedDevice: AudioDevice?) {
        audioDevices = audioDevice
        selectedAudioDevice = selectedDevice
        // Full refresh because both the previously and newly selected rows need rebinding, and the
        // list length may change.
        notifyDataSetChanged()
    }

    inner class DeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(audioDevice: AudioDevice) {
            itemView.findViewById<AppCompatTextView>(R.id.tv_device_name).text = audioDevice.name
            // Compares with equals; INVISIBLE rather than GONE keeps the row layout the same
            // whether or not it is marked.
            if (selectedAudioDevice == audioDevice) {
                itemView.findViewById<AppCompatImageView>(R.id.iv_selected).visibility = View.VISIBLE
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.iv_selected).visibility = View.INVISIBLE
            }
            // Any device type other than Bluetooth headset or wired headset falls back to the
            // speaker icon.
            itemView.findViewById<AppCompatImageView>(R.id.iv_icon).setImageResource(

                    when (audioDevice) {
                        is AudioDevice.BluetoothHeadset -> {
                            R.drawable.ic_call_bluetooth
                        }
                        is AudioDevice.WiredHeadset -> {
                            R.drawable.ic_call_headphones
                        }
                        is AudioDevice.Speakerphone -> {
                            R.drawable.ic_call_speaker
                        }
                        else -> R.drawable.ic_call_speaker
                    }

            )
            // Set again on every bind, so a recycled holder reports the device it currently shows.
            itemView.setOnClickListener {
                onDeviceSelected.invoke(audioDevice)
            }
        }
    }
}
