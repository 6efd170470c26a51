package com.bradarex.tingnaoai.push;

import com.igexin.sdk.PushService;

/**
 * 为了个推单独配置一个Service
 */
public class GTPushService extends PushService {

}
