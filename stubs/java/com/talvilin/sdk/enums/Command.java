// Stand-in for the payment gateway SDK (com.talvilin.sdk), which is not served. It contacts no
// gateway and always declines.
package com.talvilin.sdk.enums;

/**
 * The kind of transaction a request asks the gateway for.
 */
public enum Command {
    CASH_SALE,
    CHECK_SALE,
    CHECK_ACH
}
