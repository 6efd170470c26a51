// Stand-in for the uni-app x runtime (a host program, not served): an error for the JS side, by subject and code.
package io.dcloud.uniapp

import io.dcloud.uts.UTSError

open class UniError : UTSError(), IUniError {
    override var errSubject: String = ""
    override var errCode: Number = 0
    override var errMsg: String = ""
}
