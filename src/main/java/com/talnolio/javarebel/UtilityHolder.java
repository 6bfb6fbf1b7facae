/*
 * Empty package-private class, used as the parameter type of LicenseInfoHolder's package
 * constructor.
 */
package com.talnolio.javarebel;

class UtilityHolder {

}
