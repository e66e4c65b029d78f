// Stand-in for the ironSource SDK: the log tags.
package com.ironsource.mediationsdk.logger;

public class IronSourceLogger {
    public enum IronSourceTag {
        API, ADAPTER_API, NATIVE
    }
}
