# lremove list value: returns list without the elements equal to value.
proc lremove {list value} {
    set result {}
    foreach element $list {
        if {[string compare $element $value] != 0} {
            lappend result $element
        }
    }
    return $result
}
