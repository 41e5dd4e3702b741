/*
 * Lists the outcomes that onUpdateExecuted reports to the listener.
 */
package com.dallatix.virtuallyyours.cms

enum class UpdateStatus{
    UPDATED,
    SKIPPED,
    NOTUPDATED,
    NOUPDATEAVAILABLE
}
