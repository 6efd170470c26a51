// Stand-in for the uni-app SDK (a host program, not served): an opened mini-program.
package io.dcloud.feature.sdk.Interface;

/**
 * The SDK's IUniMP also has showUniMP and hideUniMP, which this stub leaves out.
 */
public interface IUniMP {
    String getAppid();

    boolean sendUniMPEvent(String event, Object data);

    boolean closeUniMP();
}
