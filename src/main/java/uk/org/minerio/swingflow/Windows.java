package uk.org.minerio.swingflow;

import fj.data.Option;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JWindow;

public class Windows {
    
    /**
     * Walks up the ancestor chain of a component, starting with the component itself, until it finds one of the
     * desired type.
     * 
     * @param descendant
     * @param ancestorKlass
     * @return <code>Some&lt;T&gt;</code> if successful; <code>None</code> if not.
     */
    public static <T> Option<T> findAncestor(Component descendant, Class<T> ancestorKlass) {
        
        // The component itself is checked first, so a descendant that is already of the wanted
        // type is returned as is.
        Component candidate = descendant;
        while(candidate != null) {
            if (ancestorKlass.isInstance(candidate)) { return Option.some(ancestorKlass.cast(candidate)); }
            candidate = candidate.getParent();
        }
        
        // None when the walk reaches a component with no parent and no match was found, or when
        // descendant is null.
        return Option.none();
        
    }
    
    /**
     * Only hides the window and does not dispose it, so it can be shown again later.
     */
    public static ActionListener close(final JWindow window) {
        return new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                window.setVisible(false);
            }};
    }
    
}
