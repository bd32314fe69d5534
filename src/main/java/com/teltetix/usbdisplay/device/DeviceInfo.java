/*
 * Device description parsed from JSON by field name or by @SerializedName keys, with two key sets
 * for id, firmware version and OTA vendor. Those getters prefer the plain field and fall back to
 * the "fw-" one when it is null. As a Parcelable it carries only product, the resolved id,
 * firmware version and OTA vendor, hostname, width and height. Capability, bitstream limits,
 * settings, resolution strings and autocast are lost across a parcel, and the unparcelled resolved
 * values land in the plain fields.
 */
package com.teltetix.usbdisplay.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import bluetooth.BluetoothDevice2;

public class DeviceInfo implements Parcelable {

	private String product;

	private String deviceid;

	private String firmware_version;

	@SerializedName("fw-device-id")
	private String hid_deviceid;

	@SerializedName("fw-version")
	private String hid_firmware_version;

	@SerializedName("fw-ota-vendor")
	private String hid_ota_vendor;

	private String ota_vendor;

	private Capability capability;

	private String hostname;
	private int width;
	private int height;

	@SerializedName("res-width")
	private String res_width;

	@SerializedName("res-height")
	private String res_height;


	/**
	 * Transient, so Gson skips it; it is not parcelled either. Only disableAOA() sets it, and it
	 * then forces supportAACELD() to false.
	 */
	private transient boolean disableAOA = false;

	public BitstreamLimit getLandscape_bitstream_limit() {
		return landscape_bitstream_limit;
	}

	public BitstreamLimit getPortrait_bitstream_limit() {
		return portrait_bitstream_limit;
	}

	public void setLandscape_bitstream_limit(BitstreamLimit landscape_bitstream_limit) {
		this.landscape_bitstream_limit = landscape_bitstream_limit;
	}

	public void setPortrait_bitstream_limit(BitstreamLimit portrait_bitstream_limit) {
		this.portrait_bitstream_limit = portrait_bitstream_limit;
	}

	@SerializedName("landscape-bitstream-limit")
	private BitstreamLimit landscape_bitstream_limit;

	@SerializedName("portrait-bitstream-limit")
	private BitstreamLimit portrait_bitstream_limit;

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	private List<DeviceSetting> setting;

	@SerializedName("autocast")
	private Integer autocast;

	/**
	 * Rebuilds instances through the Parcel constructor, which reads the seven values
	 * writeToParcel wrote.
	 */
	public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
		@Override
		public DeviceInfo createFromParcel(Parcel in) {
			return new DeviceInfo(in);
		}

		@Override
		public DeviceInfo[] newArray(int size) {
			return new DeviceInfo[size];
		}
	};

	public BluetoothDevice2 getBtAudioDevice() {
		if (capability != null) {
			return capability.getBluetooth_device();
		}
		return null;
	}

	/**
	 * Must read in the same order and types as writeToParcel writes: five strings, then two ints.
	 */
	protected DeviceInfo(Parcel in) {
		product = in.readString();
		deviceid = in.readString();
		firmware_version = in.readString();
		ota_vendor = in.readString();
		hostname = in.readString();
		width = in.readInt();
		height = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void disableAOA() {
		this.disableAOA = true;
	}


	/**
	 * A missing "autocast" key leaves the Integer null, which reads as 1.
	 */
	public int getAutocast() {
		return autocast == null ? 1 : autocast;
	}

	public String getDeviceid() {
		return deviceid == null ? hid_deviceid : deviceid;
	}

	public String getFirmware_version() {
		return firmware_version == null ? hid_firmware_version : firmware_version;
	}

	public int getHeight() {
		return height;
	}

	public String getHostname() {
		return hostname;
	}

	public String getOta_vendor() {
		return ota_vendor == null ? hid_ota_vendor : ota_vendor;
	}

	public String getProduct() {
		return product;
	}

	public String getResHeight() {
		return res_height;
	}

	public String getResWidth() {
		return res_width;
	}

	public List<DeviceSetting> getSetting() {
		return setting;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * True only when AOA audio is not disabled and capability lists exactly the decoder name
	 * below; a missing capability or decoder list gives false.
	 */
	public boolean supportAACELD() {
		if (disableAOA) {
			return false;
		}
		if (capability != null) {
			List<String> audio_decoders = capability.getAudio_decoders();
			if (audio_decoders != null) {
				return audio_decoders.contains("airplay_aac_eld");
			}
		}
		return false;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(product);
		// Resolved values are written, so a "fw-" value survives the parcel as the plain field.
		dest.writeString(getDeviceid());
		dest.writeString(getFirmware_version());
		dest.writeString(getOta_vendor());
		dest.writeString(hostname);
		dest.writeInt(width);
		dest.writeInt(height);
	}
}
