package ru.zenrenix.taxophone.view.view.bottomsheet;

/**
 * Состояния нижней выдвигающейся панели
 */
public enum BottomSheetState {
    FULLY_EXPANDED_STATE,
    SINGLE_ITEM_STATE,
    FULLY_COLLAPSED_VIEW_STATE
}
