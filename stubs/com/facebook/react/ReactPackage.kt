/*
 * Stand-in for React Native's ReactPackage (not served here): one entry of the autolinked package
 * list.
 */
package com.facebook.react

interface ReactPackage
