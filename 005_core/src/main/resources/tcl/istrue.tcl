# istrue value: 1 if value is a true boolean (1, true, yes, on, in any case, or a non-zero
# number), else 0.
proc istrue {value} {
    switch -- [string tolower $value] {
        true - yes - on {
            return 1
        }
    }
    if {[catch {expr {double($value) != 0}} result]} {
        return 0
    }
    return $result
}
