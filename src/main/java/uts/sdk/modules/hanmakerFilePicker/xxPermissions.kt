/*
 * Forwards permission checks, denial queries, the settings screen and permission requests to
 * UTSAndroid, each time passing the current uni activity. The !! makes any call throw when no
 * activity is available.
 */
package uts.sdk.modules.hanmakerFilePicker

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray

open class xxPermissions {
	companion object {
		public fun getSystemPermissionDenied (permission:UTSArray<String>):UTSArray<String> {
			return UTSAndroid.getSystemPermissionDenied(UTSAndroid.getUniActivity()!!,permission)
		}
		public fun gotoSystemPermissionActivity (permissions:UTSArray<String>):Unit {
			UTSAndroid.gotoSystemPermissionActivity(UTSAndroid.getUniActivity()!!,permissions)
		}
		public fun checkSystemPermissionGranted (permission:UTSArray<String>):Boolean {
			return UTSAndroid.checkSystemPermissionGranted(UTSAndroid.getUniActivity()!!,permission)
		}
		/**
		 * Both callbacks go straight to UTSAndroid.requestSystemPermission, and Management
		 * resolves its promise from inside them.
		 */
		public fun requestSystemPermission (permission:UTSArray<String>, tips:String, callbackOk: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit, callbackNo: (doNotAskAgain: Boolean, grantedList: UTSArray<String>) -> Unit):Unit {
			UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!,permission,callbackOk,callbackNo)
		}
	}
}
