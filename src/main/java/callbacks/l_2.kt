package callbacks

/** A callback taking one argument of type [P] and returning [R]. */
typealias l_2<P, R> = (P) -> R
