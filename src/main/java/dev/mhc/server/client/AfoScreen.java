/*
 * Builds a paged, filterable list screen over the view held in ClientAfoState, showing either
 * collected quirk stock or loadout names depending on the profiles flag, and turns button presses
 * into CompanionNetwork or ControlsNetwork requests. m_7856_ lays out the tabs and search box and
 * hands the list, pager and action buttons to buildRows. Every later change of tab, selection,
 * page or filter goes back through m_232761_. The tick method asks for a refresh every 20 ticks
 * and rebuilds whenever ClientAfoState.revision moves away from seenRevision or the typed query
 * changes, so both server replies and typing show up without direct callbacks.
 */
package dev.mhc.server.client;

import dev.mhc.server.CompanionNetwork;
import dev.mhc.server.ControlsNetwork;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Searchable collection browser and replacement-loadout manager. */
public class AfoScreen extends Screen {
    /**
     * True while the Loadouts tab is shown; it switches filtered() and buildRows between loadout
     * names and quirk stock.
     */
    private boolean profiles;
    private int page;
    /**
     * Starts at -1 so it cannot match ClientAfoState.revision, which counts up from 0, until
     * buildRows records it.
     */
    private int seenRevision = -1;
    private int ticks;
    /**
     * Key of the highlighted row: a quirk ID on the quirk tab, a loadout name on the loadout tab,
     * and empty when nothing matches.
     */
    private String selected = "";
    private String query = "";
    private EditBox search;
    private int left;
    private int panelWidth;
    /**
     * Rows per page, between 1 and 8, derived in m_7856_ from f_96544_.
     */
    private int rows;

    public AfoScreen() {
        super(Component.m_237113_("All For One"));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        // Worked example: f_96543_ = 400 gives panelWidth 376 and left 12; f_96544_ = 300 gives
        // (300 - 212) / 22 = 4 rows, and any f_96544_ below 234 still yields 1 row.
        panelWidth = Math.min(520, f_96543_ - 24);
        left = (f_96543_ - panelWidth) / 2;
        rows = Math.max(1, Math.min(8, (f_96544_ - 212) / 22));
        // The two tab buttons split the panel width with a 4-pixel gap between them.
        int half = (panelWidth - 4) / 2;
        button("Collected quirks", left, 47, half, () -> tab(false));
        button("Loadouts", left + half + 4, 47, half, () -> tab(true));
        search = new EditBox(f_96547_, left, 73, panelWidth, 18,
                Component.m_237113_(profiles ? "Loadout name / filter" : "Filter quirks"));
        search.m_94199_(64);
        search.m_94144_(query);
        search.m_257771_(Component.m_237113_(profiles ? "Loadout name / filter" : "Filter by quirk name or ID"));
        // Typing only updates query and resets to page 0; the rows are rebuilt on the next tick,
        // when query no longer equals lastQuery.
        search.m_94151_(value -> {
            query = value;
            page = 0;
        });
        m_142416_(search);
        buildRows();
    }

    /**
     * Switching tabs drops selection, page and filter because quirk IDs and loadout names are
     * different key sets, then rebuilds all widgets.
     */
    private void tab(boolean loadouts) {
        profiles = loadouts;
        selected = "";
        page = 0;
        query = "";
        m_232761_();
    }

    /**
     * Case-insensitive substring match using Locale.ROOT, so an empty query matches everything.
     * Quirk stock is matched against the ID and display name joined by a space, so typing either
     * one finds it. Returns an empty list while no view has arrived.
     */
    private List<String> filtered() {
        CompanionNetwork.View view = ClientAfoState.view;
        if (view == null) return List.of();
        String filter = query.toLowerCase(Locale.ROOT);
        return profiles
            ? view.loadouts().stream().filter(name -> name.toLowerCase(Locale.ROOT).contains(filter)).toList()
            : view.stock().stream()
                .filter(item -> (item.id() + " " + ClientAfoState.quirkName(item.id())).toLowerCase(Locale.ROOT)
                    .contains(filter))
                .map(CompanionNetwork.Stock::id).toList();
    }

    /**
     * Returns early until a view exists, so before the first server reply only the tabs and search
     * box appear.
     */
    private void buildRows() {
        CompanionNetwork.View view = ClientAfoState.view;
        if (view == null) return;
        List<String> entries = filtered();
        // Ceiling division with a floor of one page: 17 entries at 8 rows give (17 + 7) / 8 = 3
        // pages, and an empty list still gives 1. The page is then clamped, which absorbs pager
        // clicks past either end and lists that shrank.
        int pages = Math.max(1, (entries.size() + rows - 1) / rows);
        page = Math.max(0, Math.min(page, pages - 1));
        // If the old selection was filtered out or removed, the first entry becomes selected, so
        // the action buttons refer to a listed entry or to nothing.
        if (!entries.contains(selected)) selected = entries.isEmpty() ? "" : entries.get(0);
        // i indexes the whole filtered list while the row position subtracts page * rows: page 1
        // with 8 rows draws entries 8 to 15 at y 98, 120 and so on up to 252.
        for (int i = page * rows; i < Math.min(entries.size(), (page + 1) * rows); i++) {
            String id = entries.get(i);
            // Each ID here came from view.stock() through filtered(), so the lookup is expected to
            // find it; loadout rows need no stock record.
            CompanionNetwork.Stock stock = profiles ? null : view.stock().stream()
                .filter(item -> item.id().equals(id)).findFirst().orElseThrow();
            // Quirk label: an optional favorite star, the display name, the copy count, then
            // either the move count or a note that no mode can be selected.
            String label = profiles ? id : (stock.favorite() ? "* " : "") + ClientAfoState.quirkName(id)
                + "  x" + stock.copies() + (stock.selectable() ? "  |  " + stock.moves() + " moves" : "  |  no selectable mode");
            // Rows sit 22 pixels apart and the selected one gets a leading marker; clicking a row
            // only changes the local selection and rebuilds, sending nothing.
            button((id.equals(selected) ? "> " : "") + label, left, 98 + (i - page * rows) * 22, panelWidth, () -> {
                selected = id;
                rebuildKeepingFocus();
            }).m_257544_(Tooltip.m_257550_(Component.m_237113_(profiles ? id
                : id + " \u2014 copies already owned; no new storage is created.")));
        }
        // The pager sits below the last possible row whether or not the current page is full.
        int pagerY = 102 + rows * 22;
        // Each pager button is active only when a page exists in its direction; the rebuild clamps
        // page again after the change.
        button("<", left, pagerY, 28, () -> {
            page--;
            rebuildKeepingFocus();
        }).f_93623_ = page > 0;
        button(">", left + panelWidth - 28, pagerY, 28, () -> {
            page++;
            rebuildKeepingFocus();
        }).f_93623_ = page < pages - 1;

        // Three action buttons per tab share one row with two 4-pixel gaps.
        int third = (panelWidth - 8) / 3;
        if (profiles) {
            // Saving uses the trimmed search text as the loadout name, so it stays disabled while
            // the box is blank; loading sends the selected name instead.
            button("Save current", left, f_96544_ - 89, third, () -> send(CompanionNetwork.Action.LOADOUT_SAVE, query.trim()))
                .f_93623_ = view.allowed() && view.loadoutsEnabled() && !query.isBlank();
            button("Load selected", left + third + 4, f_96544_ - 89, third, () -> send(CompanionNetwork.Action.LOADOUT_LOAD, selected))
                .f_93623_ = view.allowed() && view.loadoutsEnabled() && !selected.isEmpty();
            // Pressing it does nothing; its tooltip lists view.slots() one per line.
            button("Current slots", left + 2 * (third + 4), f_96544_ - 89, third, () -> {})
                .m_257544_(Tooltip.m_257550_(Component.m_237113_(String.join("\n", view.slots()))));
        } else {
            // Null when nothing is selected, which disables all three quirk action buttons.
            CompanionNetwork.Stock selectedStock = view.stock().stream()
                .filter(owned -> owned.id().equals(selected)).findFirst().orElse(null);
            // Use also needs the stock entry to be marked selectable.
            button("Use", left, f_96544_ - 89, third, () -> send(CompanionNetwork.Action.USE, selected))
                .f_93623_ = view.allowed() && selectedStock != null && selectedStock.selectable();
            Button gift = button("Select gift", left + third + 4, f_96544_ - 89, third, () -> send(CompanionNetwork.Action.GIFT, selected));
            gift.f_93623_ = view.allowed() && selectedStock != null;
            gift.m_257544_(Tooltip.m_257550_(Component.m_237113_("Selects a copy you own. Aim at the recipient and use native AFO's short-press action to give it. This button does not transfer anything.")));
            // Read once per build, so the label and the action sent match what is shown; a later
            // view change triggers a rebuild that picks up the new value.
            boolean favorite = selectedStock != null && selectedStock.favorite();
            button(favorite ? "Unfavorite" : "Favorite", left + 2 * (third + 4), f_96544_ - 89, third,
                () -> send(favorite ? CompanionNetwork.Action.FAVORITE_REMOVE : CompanionNetwork.Action.FAVORITE_ADD, selected))
                .f_93623_ = view.allowed() && view.loadoutsEnabled() && selectedStock != null;
        }
        // Bottom row of four buttons shown on both tabs; Return is the only one gated on
        // view.allowed().
        int quarter = (panelWidth - 12) / 4;
        button("Return", left, f_96544_ - 62, quarter, () -> send(CompanionNetwork.Action.RETURN, ""))
            .f_93623_ = view.allowed();
        // Arsenal is requested through ControlsNetwork with the argument "1", not through
        // CompanionNetwork.
        button("Arsenal", left + quarter + 4, f_96544_ - 62, quarter, () -> ControlsNetwork.request(ControlsNetwork.Action.OPEN_ARSENAL, "1"));
        button("Followers", left + 2 * (quarter + 4), f_96544_ - 62, quarter, () -> command("afo followers"));
        button("Close", left + 3 * (quarter + 4), f_96544_ - 62, quarter, this::m_7379_);
        // Recording the revision tells the tick method that these widgets already reflect the
        // current view.
        seenRevision = ClientAfoState.revision;
    }

    /**
     * Registers a 20-pixel-tall button through m_142416_ and returns it so callers can set
     * f_93623_ or a tooltip.
     */
    private Button button(String label, int x, int y, int w, Runnable action) {
        return m_142416_(Button.m_253074_(Component.m_237113_(label), ignored -> action.run())
            .m_252987_(x, y, w, 20).m_253136_());
    }

    private void send(CompanionNetwork.Action action, String argument) {
        CompanionNetwork.request(action, argument);
    }

    /**
     * Runs only when both f_96541_ and its m_91403_ exist; it switches to an empty ChatScreen
     * first and then passes text to m_246623_.
     */
    private void command(String text) {
        if (f_96541_ != null && f_96541_.m_91403_() != null) {
            f_96541_.m_91152_(new ChatScreen(""));
            f_96541_.m_91403_().m_246623_(text);
        }
    }

    /**
     * Records whether the search box reports m_93696_ before m_232761_ and, if so, passes search
     * to m_7522_ afterwards, so the box keeps focus across row clicks, paging and incoming
     * updates.
     */
    private void rebuildKeepingFocus() {
        boolean focused = search != null && search.m_93696_();
        m_232761_();
        if (focused) m_7522_(search);
    }

    @Override
    public void m_86600_() {
        // Close immediately if the local player disappears.
        if (f_96541_ == null || f_96541_.f_91074_ == null) {
            m_7379_();
            return;
        }
        // Requests a fresh view on every 20th call, counted by this screen's own ticks field.
        if (++ticks % 20 == 0) send(CompanionNetwork.Action.REFRESH, "");
        // A new view revision or an edited query each lead to a full rebuild; lastQuery is updated
        // first so the same edit is not handled twice.
        if (seenRevision != ClientAfoState.revision || !lastQuery.equals(query)) {
            lastQuery = query;
            rebuildKeepingFocus();
        }
    }

    /**
     * Query last applied by the tick method; it starts empty to match the initial query.
     */
    private String lastQuery = "";

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280509_(left - 9, 8, left + panelWidth + 9, f_96544_ - 14, 0xE8151C29);
        graphics.m_280488_(f_96547_, "ALL FOR ONE  /  " + (profiles ? "LOADOUTS" : "COLLECTED QUIRKS"),
            left, 16, 0x7DD7C4);
        CompanionNetwork.View view = ClientAfoState.view;
        if (view != null) {
            // When view.allowed() is false the subtitle shows the server message in place of
            // level, mode and gift, and m_92834_ trims it to the panel width.
            String subtitle = view.allowed()
                ? "Level " + view.level() + "  |  Active: " + ClientAfoState.quirkName(view.mode())
                    + "  |  Gift: " + (view.gift().isEmpty() ? "none selected" : ClientAfoState.quirkName(view.gift()))
                : view.message();
            graphics.m_280488_(f_96547_, f_96547_.m_92834_(subtitle, panelWidth), left, 31, 0xD8E0EC);
            List<String> entries = filtered();
            if (entries.isEmpty()) {
                graphics.m_280488_(f_96547_, profiles ? "No matching loadouts."
                        : "No collected quirks match this filter.", left + 4, 106, 0xA4AEBD);
            }
            // Uses the same ceiling division as buildRows; on the quirk tab it also shows the size
            // of view.stock() against view.distinct().
            String pageLabel = (page + 1) + "/" + Math.max(1, (entries.size() + rows - 1) / rows)
                + (profiles ? "" : "  |  " + view.stock().size() + " shown / " + view.distinct() + " owned");
            graphics.m_280137_(f_96547_, pageLabel, f_96543_ / 2, 109 + rows * 22, 0xA4AEBD);
        }
        // A received notice stays up for 6 seconds (6,000,000,000 ns) after
        // ClientAfoState.noticeReceived, after which a tab-specific hint replaces it.
        String notice = System.nanoTime() - ClientAfoState.noticeReceived < 6_000_000_000L
            ? ClientAfoState.notice
            : profiles ? "Saving uses your current seven slots and mode; stock is unchanged."
                : "Native give/steal controls stay unchanged. Empty targets show Quirkless.";
        graphics.m_280488_(f_96547_, f_96547_.m_92834_(notice, panelWidth), left, f_96544_ - 32, 0xBBC9DA);
        // Widgets are drawn after the panel background and text, so the buttons appear on top of
        // them.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Hovering the notice line shows the full text wrapped to at least 120 pixels, because the
        // drawn line may have been trimmed to panelWidth.
        if (mouseY >= f_96544_ - 36 && mouseY <= f_96544_ - 20 && mouseX >= left && mouseX <= left + panelWidth
                && !notice.isBlank()) {
            graphics.m_280245_(f_96547_, f_96547_.m_92923_(Component.m_237113_(notice), Math.max(120, panelWidth - 20)), mouseX, mouseY);
        }
    }
}
