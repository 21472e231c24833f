/*
 * Empty base type that Category, DlKey, NewArrivals and SpecialPackDetail extend.
 */
package jp.telnotro.stickershop.data;

public class BaseItem {

}
