/*
 * One row of the packages list; rowType says whether it is a caption, a hint, an active package
 * (Self) or one for purchase (New).
 */
package com.melmelin.magnummobile.packages;

class PackageItem
{
    public enum RowType {
        Caption,
        New,
        Self,
        Hint
    }

    int id;
    int dayQuan;
    int quan;
    int price;
    String name;
    String info;
    String expiredDate;

    PackageItem.RowType rowType;
}
