/*
 * Shows a radial wheel of the favorite entries from ClientAfoState.view that are selectable and
 * have copies, split into pages that the scroll wheel moves between. Each render works out which
 * entry lies under the mouse relative to the screen centre and stores its id in pointed. Each tick
 * checks whether the WHEEL binding is still held. When it is released, the screen calls m_7379_
 * and sends WHEEL_USE with pointed, but only if that id is still on the current page. REFRESH
 * requests keep the view current, and views older than the screen are ignored.
 */
package dev.mhc.server.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.mhc.server.CompanionNetwork;
import dev.mhc.server.core.FavoriteWheelPolicy;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class FavoriteWheelScreen extends Screen {
    /**
     * opened is on the System.nanoTime clock so that all() can reject views received before this
     * screen existed; selected -1 and an empty pointed both mean nothing is chosen.
     */
    private final long opened = System.nanoTime(); private int page, selected = -1, ticks; private String pointed = "";
    /**
     * The cursor is moved to the window centre, which starts the pointer where the help text says
     * release cancels.
     */
    public FavoriteWheelScreen(){super(Component.m_237113_("Favorite quirks"));} @Override protected void m_7856_(){pointed="";selected=-1; if(f_96541_.f_91074_!=null){GLFW.glfwSetCursorPos(f_96541_.m_91268_().m_85439_(),f_96541_.m_91268_().m_85443_()/2.0,f_96541_.m_91268_().m_85444_()/2.0);CompanionNetwork.request(CompanionNetwork.Action.REFRESH,"");}}
    @Override public boolean m_7043_(){return false;}
    /**
     * Yields an empty list unless the view is allowed, arrived at or after opened, and is at most
     * 3 seconds old. The wheel therefore empties if refreshes stop coming, and a release then
     * sends nothing.
     */
    private List<CompanionNetwork.Stock> all(){CompanionNetwork.View v=ClientAfoState.view;return v!=null&&v.allowed()&&ClientAfoState.viewReceived>=opened&&System.nanoTime()-ClientAfoState.viewReceived<=3_000_000_000L?v.stock().stream().filter(s->s.favorite()&&s.selectable()&&s.copies()>0).toList():List.of();}
    /**
     * Clamps page into 0..(n-1)/PAGE_SIZE before slicing, so scrolling can overshoot and is
     * corrected here; with no entries the bound works out to page 0.
     */
    private List<CompanionNetwork.Stock> entries(){var all=all();page=Math.max(0,Math.min(page,Math.max(0,(all.size()-1)/FavoriteWheelPolicy.PAGE_SIZE)));return all.stream().skip(page*FavoriteWheelPolicy.PAGE_SIZE).limit(FavoriteWheelPolicy.PAGE_SIZE).toList();}
    /**
     * Negative delta moves forward a page; there is no bound here because entries() clamps page on
     * its next call.
     */
    @Override public boolean m_6050_(double x,double y,double delta){page+=delta<0?1:-1;selected=-1;return true;}
    /**
     * A binding that is neither MOUSE nor a KEYSYM with a nonnegative code counts as released, so
     * the screen closes on its next tick. pointed is copied before m_7379_ so the id can still be
     * checked against the live page.
     */
    @Override public void m_86600_(){if(f_96541_.f_91074_==null||!f_96541_.f_91074_.m_6084_()||!f_96541_.m_91302_()){m_7379_();return;}if(++ticks%20==0)CompanionNetwork.request(CompanionNetwork.Action.REFRESH,"");var key=ClientRegistration.WHEEL.getKey();long window=f_96541_.m_91268_().m_85439_();boolean held=key.m_84868_()==InputConstants.Type.MOUSE?GLFW.glfwGetMouseButton(window,key.m_84873_())==GLFW.GLFW_PRESS:key.m_84868_()==InputConstants.Type.KEYSYM&&key.m_84873_()>=0&&InputConstants.m_84830_(window,key.m_84873_());if(!held){var chosen=pointed;boolean live=entries().stream().anyMatch(value->value.id().equals(chosen));m_7379_();if(live&&!chosen.isEmpty())CompanionNetwork.request(CompanionNetwork.Action.WHEEL_USE,chosen);}}
    /**
     * Labels sit on an ellipse 1.7 times wider than tall, starting at the top (angle -π/2) and
     * going clockwise in screen space; four items land at top, right, bottom and left. The page
     * count is ceil(total/PAGE_SIZE) and is never less than 1.
     */
    @Override public void m_88315_(GuiGraphics g,int mx,int my,float partial){m_280273_(g);var items=entries();int cx=f_96543_/2,cy=f_96544_/2;selected=FavoriteWheelPolicy.selection(mx-cx,my-cy,items.size());pointed=selected<0?"":items.get(selected).id();g.m_280137_(f_96547_,"FAVORITE QUIRKS — hold, point, release",cx,16,0x7DD7C4);double radius=Math.min(70,f_96544_*.28);int width=Math.max(48,Math.min(115,f_96543_/4));for(int i=0;i<items.size();i++){double angle=Math.PI*2*i/items.size()-Math.PI/2;int x=cx+(int)(Math.cos(angle)*radius*1.7),y=cy+(int)(Math.sin(angle)*radius);g.m_280509_(x-width/2-3,y-5,x+width/2+3,y+15,i==selected?0xEE295D57:0xDD152131);g.m_280137_(f_96547_,f_96547_.m_92834_(ClientAfoState.quirkName(items.get(i).id()),width),x,y,0xE0EEE9);}g.m_280137_(f_96547_,selected<0?"Cancel":"Release to use",cx,cy,0xD5DFEA);if(selected>=0)g.m_280137_(f_96547_,f_96547_.m_92834_(ClientAfoState.quirkName(items.get(selected).id()),f_96543_-24),cx,32,0xD5DFEA);String help=items.isEmpty()?"Waiting for owned favorites; add them in /afo menu.":"Scroll pages "+(page+1)+"/"+Math.max(1,(all().size()+FavoriteWheelPolicy.PAGE_SIZE-1)/FavoriteWheelPolicy.PAGE_SIZE)+" | Center or Escape cancels";g.m_280137_(f_96547_,f_96547_.m_92834_(help,f_96543_-16),cx,f_96544_-24,0xACBACB);}
}
