/*
 * Builds a diagnostic report from five sections (app, device, error, phone and SDK data) and
 * renders it as JSON. Each section and the outer model are created through a chained builder whose
 * build() copies the builder's fields into the new object by reference. The outer model asks every
 * section for its own JSON form, so the section classes only need to agree on their key names.
 * Both outer renderers call into all five sections, so every section must be set before either is
 * used.
 */
package com.ellelor.communication.cloud.tools;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Section fields are assigned only from a Builder and have no setters, so a built model's sections
 * can only be swapped by building a new one.
 */
public class SemaTextModel implements Serializable {

	private AppInfo app_info;
	private DeviceInfo device_info;
	private ErrorInfo error_info;
	private PhoneInfo phone_info;
	private SdkInfo sdk_info;

	public SemaTextModel(Builder builder) {
		app_info = builder.app_info;
		device_info = builder.device_info;
		error_info = builder.error_info;
		phone_info = builder.phone_info;
		sdk_info = builder.sdk_info;
	}

	/**
	 * Package-private, so only code in this package can start a chain; a setter left uncalled
	 * leaves that section null.
	 */
	static class Builder {
		private AppInfo app_info;
		private DeviceInfo device_info;
		private ErrorInfo error_info;
		private PhoneInfo phone_info;
		private SdkInfo sdk_info;

		public Builder() {
			
		}
		public Builder app_info(AppInfo val) {
			app_info = val;
			return this;
		}
		public Builder device_info(DeviceInfo val) {
			device_info = val;
			return this;
		}
		public Builder error_info(ErrorInfo val) {
			error_info = val;
			return this;
		}
		public Builder phone_info(PhoneInfo val) {
			phone_info = val;
			return this;
		}
		public Builder sdk_info(SdkInfo val) {
			sdk_info = val;
			return this;
		}

		public SemaTextModel build() {
			return new SemaTextModel(this);
		}

	}

	/**
	 * Each value here is the section's toString() text, so the sections appear as quoted, escaped
	 * JSON strings rather than nested objects, e.g. "app_info":"{\"v_code\":\"3\"}". A null
	 * section throws NullPointerException, which the JSONException handler does not catch.
	 */
	@Override
	public String toString() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("app_info", app_info.toString());
			jsonObject.put("device_info", device_info.toString());
			jsonObject.put("error_info", error_info.toString());
			jsonObject.put("phone_info", phone_info.toString());
			jsonObject.put("sdk_info", sdk_info.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	/**
	 * Unlike toString(), the sections are nested as real JSON objects and the whole set is wrapped
	 * under a single "info" key.
	 */
	public JSONObject toJSONobj() {
		JSONObject jsonObject = new JSONObject();
		JSONObject result = new JSONObject();
		try {
			jsonObject.put("app_info", app_info.toJSONObj());
			jsonObject.put("device_info", device_info.toJSONObj());
			jsonObject.put("error_info", error_info.toJSONObj());
			jsonObject.put("phone_info", phone_info.toJSONObj());
			jsonObject.put("sdk_info", sdk_info.toJSONObj());

			// The wrapper is filled only after all five sections succeed; if any put fails, the
			// caller gets an empty {} instead of a partial "info".
			result.put("info", jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Holds application identity and version strings; fields are written straight from the
	 * builder.
	 */
	static public class AppInfo implements Serializable {
		private String v_code;
		private String app_id;
		private String v_name;

		public AppInfo(AppInfoBuilder builder) {
			v_code = builder.v_code;
			app_id = builder.app_id;
			v_name = builder.v_name;
		}

		static class AppInfoBuilder {
			private String v_code;
			private String app_id;
			private String v_name;

			public AppInfoBuilder() {

			}

			public AppInfoBuilder v_code(String val) {
				v_code = val;
				return this;
			}

			public AppInfoBuilder app_id(String val) {
				app_id = val;
				return this;
			}

			public AppInfoBuilder v_name(String val) {
				v_name = val;
				return this;
			}

			public AppInfo build() {
				return new AppInfo(this);
			}

		}

		/**
		 * org.json drops a key whose value is null, so unset fields are left out: v_code "3",
		 * app_id "x" and no v_name yield {"v_code":"3","app_id":"x"}.
		 */
		@Override
		public String toString() {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("v_code", v_code);
				jsonObject.put("v_name", v_name);
				jsonObject.put("app_id", app_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject.toString();
		}

		/**
		 * Puts the same three keys as toString(); when a key is added or renamed, both methods
		 * must change together to keep the two outputs alike.
		 */
		public JSONObject toJSONObj() {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("v_code", v_code);
				jsonObject.put("v_name", v_name);
				jsonObject.put("app_id", app_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

	}

	/**
	 * Used both as the report's own device section and as each entry of SdkInfo's device list,
	 * where it is always rendered through toJSONObj().
	 */
	static public class DeviceInfo implements Serializable {
		private String type;
		private String mac;
		private String st;
		private String ft;// failed time
		private String rt;// record time

		public DeviceInfo(DeviceInfoBuilder builder) {
			type = builder.type;
			mac = builder.mac;
			st = builder.st;
			ft = builder.ft;
			rt = builder.rt;
		}

		/**
		 * Has no explicit constructor, so the default no-argument one is used; setters may be
		 * called in any order and a later call overwrites an earlier one.
		 */
		static class DeviceInfoBuilder {
			private String type;
			private String mac;
			private String st;
			private String ft;// failed time
			private String rt;// record time

			public DeviceInfoBuilder type(String val) {
				type = val;
				return this;
			}

			public DeviceInfoBuilder mac(String val) {
				mac = val;
				return this;
			}

			public DeviceInfoBuilder st(String val) {
				st = val;
				return this;
			}

			public DeviceInfoBuilder ft(String val) {
				ft = val;
				return this;
			}

			public DeviceInfoBuilder rt(String val) {
				rt = val;
				return this;
			}

			public DeviceInfo build() {
				return new DeviceInfo(this);
			}

		}

		/**
		 * Null fields are omitted here as well, so a device built with only mac set renders as a
		 * one-key object.
		 */
		@Override
		public String toString() {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("mac", mac);
				jsonObject.put("type", type);
				jsonObject.put("st", st);
				jsonObject.put("ft", ft);
				jsonObject.put("rt", rt);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject.toString();
		}

		/**
		 * Keeps the same key set as toString(); SdkInfo depends on this method for every listed
		 * device.
		 */
		public JSONObject toJSONObj() {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("mac", mac);
				jsonObject.put("type", type);
				jsonObject.put("st", st);
				jsonObject.put("ft", ft);
				jsonObject.put("rt", rt);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}
	}

	/**
	 * Every field is optional at build time; the error section serializes whatever subset was
	 * given.
	 */
	static public class ErrorInfo implements Serializable {
		private String key_path;// tell user what you did when failed occured
		private String e_msg;
		private String e_id;

		public ErrorInfo(ErrorInfoBuilder builder) {
			key_path = builder.key_path;
			e_msg = builder.e_msg;
			e_id = builder.e_id;
		}

		static class ErrorInfoBuilder {
			private String key_path;// tell user what you did when failed
									// occured
			private String e_msg;
			private String e_id;

			public ErrorInfoBuilder key_path(String val) {
				key_path = val;
				return this;
			}

			public ErrorInfoBuilder e_msg(String val) {
				e_msg = val;
				return this;
			}

			public ErrorInfoBuilder e_id(String val) {
				e_id = val;
				return this;
			}

			public ErrorInfo build() {
				return new ErrorInfo(this);
			}

		}

		/**
		 * Three string keys, with null values omitted, as in the other sections.
		 */
		@Override
		public String toString() {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("key_path", key_path);
				jsonObject.put("e_msg", e_msg);
				jsonObject.put("e_id", e_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject.toString();
		}

		/**
		 * Kept key-for-key in step with toString() so that both outer renderers describe the error
		 * in the same way.
		 */
		public JSONObject toJSONObj() {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("key_path", key_path);
				jsonObject.put("e_msg", e_msg);
				jsonObject.put("e_id", e_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}
	}

	/**
	 * All nine values are stored as plain strings, so numeric readings such as battery or
	 * available RAM carry whatever format the caller gave.
	 */
	static public class PhoneInfo implements Serializable {
		private String os_ver;
		private String model;
		private String uuid;
		private String nation;
		private String lan;// language
		private String battery;
		private String a_ram;// available ram
		private String net_status;// network status
		private String wifi;

		public PhoneInfo(PhoneInfoBuilder builder) {
			os_ver = builder.os_ver;
			model = builder.model;
			uuid = builder.uuid;
			nation = builder.nation;
			lan = builder.lan;
			battery = builder.battery;
			a_ram = builder.a_ram;
			net_status = builder.net_status;
			wifi = builder.wifi;
		}

		/**
		 * Each setter returns the builder, so a chain can set any subset of the nine fields before
		 * build().
		 */
		static class PhoneInfoBuilder {
			private String os_ver;
			private String model;
			private String uuid;
			private String nation;
			private String lan;// language
			private String battery;
			private String a_ram;// available ram
			private String net_status;// network status
			private String wifi;

			public PhoneInfoBuilder os_ver(String val) {
				os_ver = val;
				return this;
			}

			public PhoneInfoBuilder model(String val) {
				model = val;
				return this;
			}

			public PhoneInfoBuilder uuid(String val) {
				uuid = val;
				return this;
			}

			public PhoneInfoBuilder nation(String val) {
				nation = val;
				return this;
			}

			public PhoneInfoBuilder lan(String val) {
				lan = val;
				return this;
			}

			public PhoneInfoBuilder battery(String val) {
				battery = val;
				return this;
			}

			public PhoneInfoBuilder a_ram(String val) {
				a_ram = val;
				return this;
			}

			public PhoneInfoBuilder net_status(String val) {
				net_status = val;
				return this;
			}

			public PhoneInfoBuilder wifi(String val) {
				wifi = val;
				return this;
			}

			public PhoneInfo build() {
				return new PhoneInfo(this);
			}

		}

		/**
		 * Puts the nine keys in a fixed order, but a JSONObject does not promise to keep insertion
		 * order in its output.
		 */
		@Override
		public String toString() {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("os_ver", os_ver);
				jsonObject.put("model", model);
				jsonObject.put("uuid", uuid);
				jsonObject.put("nation", nation);
				jsonObject.put("lan", lan);
				jsonObject.put("battery", battery);
				jsonObject.put("a_ram", a_ram);
				jsonObject.put("net_status", net_status);
				jsonObject.put("wifi", wifi);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject.toString();
		}

		/**
		 * Must list the same nine keys as toString(); a field added to the class is silent in the
		 * output until it is put in both places.
		 */
		public JSONObject toJSONObj() {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("os_ver", os_ver);
				jsonObject.put("model", model);
				jsonObject.put("uuid", uuid);
				jsonObject.put("nation", nation);
				jsonObject.put("lan", lan);
				jsonObject.put("battery", battery);
				jsonObject.put("a_ram", a_ram);
				jsonObject.put("net_status", net_status);
				jsonObject.put("wifi", wifi);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

	}

	/**
	 * Serializing this class needs the runtime List and each DeviceInfo in it to be Serializable;
	 * only the latter is ensured by the declared types.
	 */
	static public class SdkInfo implements Serializable {
		private String sdk_ver;
		private List<DeviceInfo> connceted_devices;

		public SdkInfo(SdkInfoBuilder builder) {
			sdk_ver = builder.sdk_ver;
			// The builder's list reference is stored as is, so later changes the caller makes to
			// that list show up in this SdkInfo.
			connceted_devices = builder.connceted_devices;
		}

		static class SdkInfoBuilder {
			private String sdk_ver;

			private List<DeviceInfo> connceted_devices;

			public SdkInfoBuilder sdk_ver(String val) {
				sdk_ver = val;
				return this;
			}

			public SdkInfoBuilder connceted_devices(List<DeviceInfo> val) {
				connceted_devices = val;
				return this;
			}

			public SdkInfo build() {
				return new SdkInfo(this);
			}

		}

		/**
		 * Devices are written through toJSONObj(), so even in this string form they nest as
		 * objects in a JSON array rather than as strings.
		 */
		@Override
		public String toString() {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("sdk_ver", sdk_ver);
				JSONArray array = new JSONArray();
				// A null list yields an empty array, so "connceted_devices" is always present: an
				// unset list gives {"sdk_ver":"1.0","connceted_devices":[]}. A null element in the
				// list throws NullPointerException.
				if (connceted_devices != null) {
					for (DeviceInfo d : connceted_devices) {
						array.put(d.toJSONObj());
					}
				}
				// Receivers must read this exact key spelling; renaming it changes the report
				// format.
				jsonObject.put("connceted_devices", array);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject.toString();
		}

		/**
		 * Same body as toString() except that the object itself is returned, letting SemaTextModel
		 * nest it without re-parsing.
		 */
		public JSONObject toJSONObj() {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("sdk_ver", sdk_ver);
				JSONArray array = new JSONArray();
				if (connceted_devices != null) {
					for (DeviceInfo d : connceted_devices) {
						array.put(d.toJSONObj());
					}
				}
				jsonObject.put("connceted_devices", array);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}
	}

}
