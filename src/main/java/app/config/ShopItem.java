package app.config;

/**
 * A shop of the shop list: the same record as BranchInfo, under the name the shop screens use.
 */
public class ShopItem extends BranchInfo {
}
