/*
 * Firebase messaging service subclass with no overrides, so all message handling is inherited
 * unchanged.
 */
package kr.or.galtavik.ksiflms.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FireBaseInstanceIDService extends FirebaseMessagingService {

    public FireBaseInstanceIDService() {

    }

}
