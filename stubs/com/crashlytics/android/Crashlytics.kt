// Stand-in for Crashlytics (com.crashlytics.android): a kit Fabric accepts; no crash reports are sent.
package com.crashlytics.android

class Crashlytics
