// Stand-in for the uni-app x runtime (a host program, not served): the fields of an error handed to the JS side.
package io.dcloud.uniapp

interface IUniError {
    var errSubject: String
    var errCode: Number
    var errMsg: String
}
