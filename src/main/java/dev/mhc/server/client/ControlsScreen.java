/*
 * Screen for one ControlsNetwork.Kind that shows the server's panel as pages of row buttons plus
 * action buttons. The server's panel lives in ClientControls.panel and is only used when its kind
 * matches the screen's. m_7856_ builds every widget from the current panel, filter, page and
 * selection. rebuild() re-runs the layout through m_232761_ when a row, tab, slot or page is
 * chosen. m_86600_ sends the kind's refresh request every 20 ticks and rebuilds when
 * ClientControls.revision or the filter text changes. Buttons only send requests; the server's
 * replies update ClientControls, and that triggers the next rebuild.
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
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ControlsScreen extends Screen {
    private final ControlsNetwork.Kind kind;
    /**
     * Arsenal slot, from 1 to 7. It is sent with the refresh and clear requests and with binds.
     */
    private int slot = 1;
    private int page;
    private int left;
    private int panelWidth;
    private int rows;
    private int rowY;
    /**
     * The ClientControls.revision the widgets were last built from. m_86600_ compares it to detect
     * new server data.
     */
    private int revision = -1;
    private int ticks;
    private String filter = "";
    private String selected = "";
    /**
     * Factions tab, either "HERO" or "VILLAIN". filtered() matches it against row ids.
     */
    private String board = "HERO";
    private String lastFilter = "";
    private EditBox search;

    public ControlsScreen(ControlsNetwork.Kind kind) {
        super(Component.m_237113_(kind == ControlsNetwork.Kind.ARSENAL ? "AFO Arsenal"
                : kind == ControlsNetwork.Kind.POWERS ? "AFO Powers" : "Factions and missions"));
        this.kind = kind;
    }

    @Override public boolean m_7043_() { return false; }

    private ControlsNetwork.Panel view() {
        // A panel for a different kind is treated as absent, so this screen never shows another
        // screen's rows.
        return ClientControls.panel != null && ClientControls.panel.kind() == kind ? ClientControls.panel : null;
    }

    private List<ControlsNetwork.Row> filtered() {
        ControlsNetwork.Panel v = view();
        if (v == null) return List.of();
        // On the factions screen, rows are chosen by the tab, not the search text. Elsewhere a row
        // matches when its title and detail contain the filter, ignoring case. An empty filter
        // keeps every row.
        return v.rows().stream().filter(r -> kind == ControlsNetwork.Kind.FACTIONS
                ? r.id().equals(board)
                : (r.title() + " " + r.detail()).toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT))).toList();
    }

    @Override protected void m_7856_() {
        // Caps the panel at 520 pixels with a 12-pixel margin each side, then centres it.
        panelWidth = Math.min(520, this.f_96543_ - 24);
        left = (this.f_96543_ - panelWidth) / 2;
        ControlsNetwork.Panel v = view();
        if (kind == ControlsNetwork.Kind.ARSENAL) {
            // Seven buttons of width w with 4-pixel gaps fit the panel. At a width of 520, w is 70
            // and the last button ends at left + 514.
            int w = (panelWidth - 24) / 7;
            for (int i = 1; i <= 7; i++) {
                // Copied into a final local so the lambda captures this iteration's slot number.
                int chosen = i;
                Button b = button((i == slot ? "> " : "") + i, left + (i - 1) * (w + 4), 60, w, () -> {
                    slot = chosen; send(ControlsNetwork.Action.REFRESH_ARSENAL, Integer.toString(slot)); rebuild();
                });
                b.m_257544_(Tooltip.m_257550_(Component.m_237113_(v != null && v.slots().size() >= i
                        ? v.slots().get(i - 1) : "Custom slot " + i)));
            }
            search = new EditBox(this.f_96547_, left, 85, panelWidth, 18, Component.m_237113_("Filter moves"));
            search.m_94199_(64); search.m_94144_(filter);
            search.m_257771_(Component.m_237113_("Filter moves, quirks or requirements"));
            // Typing only updates filter and resets the page. The widgets are rebuilt on the next
            // tick, when lastFilter no longer matches.
            search.m_94151_(text -> { filter = text; page = 0; });
            m_142416_(search);
            rowY = 108;
        } else if (kind == ControlsNetwork.Kind.POWERS) {
            rowY = 64;
        } else {
            rowY = 128;
            button("Heroes", left, 106, (panelWidth - 4) / 2, () -> { board = "HERO"; page = 0; rebuild(); });
            button("Villains", left + (panelWidth + 4) / 2, 106, (panelWidth - 4) / 2, () -> {
                board = "VILLAIN"; page = 0; rebuild();
            });
        }
        // Fits up to eight 22-pixel rows and leaves 100 pixels for the pager and action buttons.
        // For example, a height of 300 with rowY 108 gives (300 - 108 - 100) / 22 = 4 rows, and
        // never fewer than 1.
        rows = Math.max(1, Math.min(8, (this.f_96544_ - rowY - 100) / 22));
        List<ControlsNetwork.Row> items = filtered();
        int pages = Math.max(1, (items.size() + rows - 1) / rows);
        // Clamps page after the row count or filter shrinks, so a stale page never points past the
        // last row.
        page = Math.max(0, Math.min(page, pages - 1));
        // If the selected id vanished, the first row becomes selected, or "" when no rows match.
        if (items.stream().noneMatch(r -> r.id().equals(selected))) selected = items.isEmpty() ? "" : items.get(0).id();
        for (int i = page * rows; i < Math.min(items.size(), (page + 1) * rows); i++) {
            ControlsNetwork.Row row = items.get(i);
            // Rows are laid out by i % rows within the current page. Faction rows are
            // display-only, so clicking one changes nothing.
            button((kind != ControlsNetwork.Kind.FACTIONS && row.id().equals(selected) ? "> " : "") + row.title(), left, rowY + (i % rows) * 22, panelWidth, () -> {
                if (kind != ControlsNetwork.Kind.FACTIONS) { selected = row.id(); rebuild(); }
            }).m_257544_(Tooltip.m_257550_(Component.m_237113_(row.detail())));
        }
        int pagerY = rowY + rows * 22 + 2;
        // f_93623_ is set false on the first and last page, which stops the pager leaving the
        // valid range.
        button("<", left, pagerY, 24, () -> { page--; rebuild(); }).f_93623_ = page > 0;
        button(">", left + panelWidth - 24, pagerY, 24, () -> { page++; rebuild(); }).f_93623_ = page < pages - 1;
        int third = (panelWidth - 8) / 3;
        if (kind == ControlsNetwork.Kind.ARSENAL) {
            ControlsNetwork.Row choice = items.stream().filter(r -> r.id().equals(selected)).findFirst().orElse(null);
            // Sends the slot and row id joined by "|", such as "3|<id>". Binding needs an allowed
            // panel and an available selected row.
            button("Bind to " + slot, left, this.f_96544_ - 66, third, () -> send(ControlsNetwork.Action.BIND, slot + "|" + selected)).f_93623_ = v != null && v.allowed() && choice != null && choice.available();
            button("Clear slot", left + third + 4, this.f_96544_ - 66, third, () -> send(ControlsNetwork.Action.CLEAR_SLOT, Integer.toString(slot))).f_93623_ = v != null && v.allowed();
            button("Collection / loadouts", left + 2 * (third + 4), this.f_96544_ - 66, third, () -> CompanionNetwork.request(CompanionNetwork.Action.OPEN, ""));
        } else if (kind == ControlsNetwork.Kind.POWERS) {
            ControlsNetwork.Row choice = items.stream().filter(r -> r.id().equals(selected)).findFirst().orElse(null);
            button(selected.startsWith("passive/") ? "Toggle passive" : "Cast", left, this.f_96544_ - 66, third, () -> {
                // Ids are split at the first "/". "passive/x" toggles passive "x", any other
                // prefix casts its remainder, and an id without "/" sends nothing.
                String[] parts = selected.split("/", 2);
                if (parts.length == 2) send(parts[0].equals("passive") ? ControlsNetwork.Action.TOGGLE_PASSIVE
                        : ControlsNetwork.Action.CAST_POWER, parts[1]);
            }).f_93623_ = v != null && v.allowed() && choice != null && choice.available();
            button("Clear passives", left + third + 4, this.f_96544_ - 66, third, () -> send(ControlsNetwork.Action.CLEAR_PASSIVES, "")).f_93623_ = v != null && v.allowed();
            button("Arsenal", left + 2 * (third + 4), this.f_96544_ - 66, third, () -> send(ControlsNetwork.Action.OPEN_ARSENAL, "1"));
        } else {
            for (int i = 0; i < 3; i++) {
                String faction = List.of("neutral", "hero", "villain").get(i);
                // The faction name is sent in lower case, and the buttons work only when the panel
                // allows changes and reports canChoose.
                button("Choose " + faction, left + i * (third + 4), this.f_96544_ - 66, third,
                        () -> send(ControlsNetwork.Action.CHOOSE_FACTION, faction)).f_93623_ = v != null && v.allowed() && v.canChoose();
            }
        }
        if (kind == ControlsNetwork.Kind.FACTIONS) {
            button("Start mission", left, this.f_96544_ - 40, third, () -> send(ControlsNetwork.Action.START_MISSION, "")).f_93623_ = v != null && v.allowed();
            button("Cancel mission", left + third + 4, this.f_96544_ - 40, third, () -> send(ControlsNetwork.Action.CANCEL_MISSION, "")).f_93623_ = v != null && v.allowed();
            button("Close", left + 2 * (third + 4), this.f_96544_ - 40, third, this::m_7379_);
        } else {
            button(kind == ControlsNetwork.Kind.ARSENAL ? "Powers / passives" : "Collection", left, this.f_96544_ - 40, (panelWidth - 4) / 2, () -> {
                if (kind == ControlsNetwork.Kind.ARSENAL) send(ControlsNetwork.Action.OPEN_POWERS, "");
                else CompanionNetwork.request(CompanionNetwork.Action.OPEN, "");
            });
            button("Close", left + (panelWidth + 4) / 2, this.f_96544_ - 40, (panelWidth - 4) / 2, this::m_7379_);
        }
        // Records the revision these widgets show, so m_86600_ rebuilds only when newer data
        // arrives.
        revision = ClientControls.revision;
    }

    private Button button(String label, int x, int y, int w, Runnable run) {
        return this.m_142416_(Button.m_253074_(Component.m_237113_(label), ignored -> run.run())
                .m_252987_(x, y, w, 20).m_253136_());
    }

    private void send(ControlsNetwork.Action action, String argument) {
        ControlsNetwork.request(action, argument);
    }

    private void rebuild() {
        // Focus is checked before m_232761_ rebuilds the widgets, so typing in the search box
        // keeps its focus.
        boolean focus = search != null && search.m_93696_();
        this.m_232761_();
        if (focus && search != null) this.m_7522_(search);
    }

    @Override public void m_86600_() {
        // Closes itself when f_96541_ or its f_91074_ is gone.
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) { this.m_7379_(); return; }
        // Asks for a fresh panel every 20 ticks. The arsenal request includes the slot being
        // shown.
        if (++ticks % 20 == 0) send(kind == ControlsNetwork.Kind.ARSENAL ? ControlsNetwork.Action.REFRESH_ARSENAL
                        : kind == ControlsNetwork.Kind.POWERS ? ControlsNetwork.Action.REFRESH_POWERS
                        : ControlsNetwork.Action.REFRESH_FACTIONS,
                kind == ControlsNetwork.Kind.ARSENAL ? Integer.toString(slot) : "");
        if (revision != ClientControls.revision || !lastFilter.equals(filter)) { lastFilter = filter; rebuild(); }
    }

    @Override public void m_88315_(GuiGraphics g, int x, int y, float partialTick) {
        this.m_280273_(g);
        g.m_280509_(left - 8, 8, left + panelWidth + 8, this.f_96544_ - 4, 0xE8151C29);
        g.m_280488_(this.f_96547_, kind == ControlsNetwork.Kind.ARSENAL ? "ALL FOR ONE / ARSENAL"
                : kind == ControlsNetwork.Kind.POWERS ? "ALL FOR ONE / POWERS AND PASSIVES"
                : "FACTIONS / REPUTATION / MISSIONS", left, 16, 0x7DD7C4);
        ControlsNetwork.Panel v = view();
        if (v != null) {
            // Two status lines fit above the rows on arsenal and powers screens and six on the
            // factions screen. That is why rowY is larger there.
            int max = kind != ControlsNetwork.Kind.FACTIONS ? 2 : 6;
            for (int i = 0; i < Math.min(max, v.lines().size()); i++) g.m_280488_(this.f_96547_, this.f_96547_.m_92834_(v.lines().get(i), panelWidth), left, 31 + i * 11, 0xCDD9E9);
            // A refusal message is drawn at y 31, on top of the first status line.
            if (!v.allowed()) g.m_280488_(this.f_96547_, this.f_96547_.m_92834_(v.message(), panelWidth), left, 31, 0xEEAAAA);
        }
        List<ControlsNetwork.Row> items = filtered();
        String pages = (page + 1) + "/" + Math.max(1, (items.size() + rows - 1) / rows) + " | " + items.size() + " entries";
        g.m_280137_(this.f_96547_, pages, this.f_96543_ / 2, rowY + rows * 22 + 8, 0xA4AEBD);
        // A notice from the server stays for six seconds after noticeReceived, then the default
        // hint returns.
        String notice = System.nanoTime() - ClientControls.noticeReceived < 6_000_000_000L ? ClientControls.notice
                : "Hover entries and status for details. All changes are checked by the server.";
        g.m_280488_(this.f_96547_, this.f_96547_.m_92834_(notice, panelWidth), left, this.f_96544_ - 14, 0xBBC9DA);
        // Widgets are drawn after the panel background so they sit on top of it, and the tooltips
        // below are drawn over both.
        super.m_88315_(g, x, y, partialTick);
        // Hovering the status area shows every status line, including any cut by the two- or
        // six-line limit. The area ends at 55 or 103.
        if (v != null && x >= left && x <= left + panelWidth && y >= 30 && y < (kind != ControlsNetwork.Kind.FACTIONS ? 55 : 103))
            g.m_280245_(this.f_96547_, this.f_96547_.m_92923_(Component.m_237113_(String.join("\n", v.lines())), panelWidth), x, y);
        // The bottom 17 pixels show the full notice, which the line above may have cut to
        // panelWidth.
        if (x >= left && x <= left + panelWidth && y >= this.f_96544_ - 17)
            g.m_280245_(this.f_96547_, this.f_96547_.m_92923_(Component.m_237113_(notice), panelWidth), x, y);
    }
}
