/*
 * Builds the Namespace prototype, a bo with empty uri and prefix linked to g.D().aW. K then
 * registers "constructor" with flag 2 and g.D().a8 passed through ah.a. NamespaceCtor.W reads two
 * call arguments and returns a fresh bo made from them, so the prototype itself is never reused as
 * a result.
 */
package net.rim.c.c;

class NamespaceProto extends bo {
    NamespaceProto() {
        super(
            "",
            "",
            true);
        a(g.D().aW);
    }
    
    void K() {
        for__2(
            "constructor",
            2,
            ah.a(g.D().a8));
    }
    
   static class NamespaceCtor extends a8 {
        NamespaceCtor() {
            super(
                "Namespace",
                g.D().aP);
        }

        public long W() throws a7 {   
            // 1st argument is the uri
            long arg1 = char__4(0);
            final String uri;
            // If ah.else_ gives 2 for the first argument, the uri is an empty string; any other
            // value becomes a string through af.k.
            if (ah.else_(arg1) == 2) {
                uri = "";
            } else {
                uri = af.k(arg1);
            }
            
            // 2nd argument is the prefix
            arg1 = char__4(1);
            final String prefix;
            // The same code 2 on the second argument gives a null prefix rather than an empty one,
            // so the two arguments are not handled alike.
            if (ah.else_(arg1) == 2) {
                prefix = null;
            } else {
                prefix = af.k(arg1);
            }
            
            return ah.a(new bo(uri, prefix));
        }
    }
}
