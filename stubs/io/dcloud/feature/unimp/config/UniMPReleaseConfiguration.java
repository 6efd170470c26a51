// Stand-in for the uni-app SDK: which mini-program package (.wgt) to release to the run path.
package io.dcloud.feature.unimp.config;

public class UniMPReleaseConfiguration {
    public String wgtPath;
}
