/*
 * Builds a label from a prefix and the parameter value; a null parameter adds nothing.
 */
package cz.dorvezo.data.nrewrite

interface ContentDescription {
    val prefix: String
    var param: RuleItem.Param?

    interface ActionParamDescription : ContentDescription {
        // With prefix "Port" and value "5" this gives "Port = 5".
        override val contentDescription: String
            get() = prefix + " = " + (param?.value ?: "")
    }

    val contentDescription: String
        get() = prefix + (param?.value ?: "")

}
