/*
 * Keeps ItemService objects in the order they were added and looks one up by item name. Order
 * decides priority: getByName stops at the first isNameMatch hit and otherwise falls back to
 * ItemService.DEFAULT.
 */
package net.dallefen.diffupdater;

import java.util.ArrayList;
import java.util.List;

/**
 * 項目ごとの ItemService を保持し、項目名から該当する ItemService を返します。
 */
public class DataService {

    private final List<ItemService> itemServices = new ArrayList<>();

    public void add(ItemService itemService) {
        itemServices.add(itemService);
    }

    /**
     * 登録順に照合し、最初に項目名が一致した ItemService を返します。
     * 一致するものがなければ、何も変換しない ItemService.DEFAULT を返します。
     */
    public ItemService getByName(String name) {
        for (ItemService itemService : itemServices) {
            if (itemService.isNameMatch(name)) {
                return itemService;
            }
        }
        return ItemService.DEFAULT;
    }
}
